/*
 * Stand-in for androidx.datastore.rxjava2.RxDataStore (androidx.datastore:datastore-rxjava2),
 * which the registry does not serve. Only the members the project calls.
 */
package androidx.datastore.rxjava2;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * A store of one value of type T, read as a Flowable and changed by a transform.
 */
public abstract class RxDataStore<T> {

    /**
     * The stored value (the caller takes the first item).
     */
    public abstract Flowable<T> data();

    /**
     * Applies transform to the stored value and stores its result, which the returned Single
     * gives back. Updates run one at a time.
     */
    public abstract Single<T> updateDataAsync(Function<T, Single<T>> transform);
}
