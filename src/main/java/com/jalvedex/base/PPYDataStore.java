/*
 * Persists string preferences in a Jetpack DataStore file through its RxJava 2 bindings, and
 * offers blocking get, put and remove calls on one process-wide instance. getInstance builds that
 * instance once from the application context. Each accessor turns the string key into a preference
 * key, runs one read or one transactional update on the store, and waits for it with blockingGet.
 * Failures are not thrown: a read yields the string "null", and a write or removal yields false.
 */
package com.jalvedex.base;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava2.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava2.RxDataStore;

import io.reactivex.Single;

import java.util.Map;

public class PPYDataStore {
    private final static String MY_DATA_STORE_NAME = "MyData.pb";
    private static final String TAG = PPYDataStore.class.getSimpleName();
    private final boolean mDebugLog = false;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PPYDataStore INSTANCE = null;
    private Context mContext;
    private RxDataStore<Preferences> mDataStore;


    // Sentinel returned when an update fails
    private final Preferences pref_error = new Preferences() {
        // The sentinel is compared only by identity in putStringValue and removeStringValue, so
        // these methods are not consulted there; it just has to be a distinct object.
        @Nullable
        @Override
        public <T> T get(@NonNull Key<T> key) {
            return null;
        }

        @Override
        public <T> boolean contains(@NonNull Key<T> key) {
            return false;
        }

        @NonNull
        @Override
        public Map<Key<?>, Object> asMap() {
            return null;
        }
    };


    /**
     * Private so that getInstance is the only way in; it keeps the application context rather than
     * the caller's, so holding it statically does not pin an activity.
     */
    private PPYDataStore(Context context) {
        if(context == null){
            throw new RuntimeException("Application context cannot be null");
        }
        mContext = context.getApplicationContext();
        mDataStore = new RxPreferenceDataStoreBuilder(mContext, MY_DATA_STORE_NAME).build();
    }

    /**
     * Only the context of the first call is used; later calls return the same instance whatever
     * they pass, and a null context throws only while no instance exists yet.
     */
    public static PPYDataStore getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PPYDataStore.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PPYDataStore(context);
                }
            }
        }
        return INSTANCE;
    }

    public String getStringValue(String keyName) {
        logDebug("getStringValue  Key= " + keyName);
        Preferences.Key<String> ppy_key = PreferencesKeys.stringKey(keyName);
        // firstOrError reads the current snapshot once instead of following later changes. A key
        // with no entry makes the lambda return null, which RxJava 2 turns into an error, so an
        // absent key and a read failure both come back as the string "null" rather than null.
        Single<String> valueSingle = mDataStore.data().firstOrError().map(prefs -> {
            return prefs.get(ppy_key);
        }).onErrorReturnItem("null");
        // Blocks the calling thread until the file has been read.
        return valueSingle.blockingGet();
    }

    public boolean putStringValue(String keyName, String value) {
        logDebug("putStringValue: Key= " + keyName + "  value= " + value);
        Preferences.Key<String> ppy_key = PreferencesKeys.stringKey(keyName);
        // The transform receives the current preferences and returns a changed copy, which
        // DataStore writes as one atomic update before emitting it.
        Single<Preferences> storeStatus = mDataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            mutablePreferences.set(ppy_key, value);
            return Single.just(mutablePreferences);
        });
        // Any update error is replaced by the sentinel, so the identity check below gives false
        // for a failure and true once the write has completed.
        Preferences updatedPrefs = storeStatus.onErrorReturnItem(pref_error).blockingGet();
        return updatedPrefs != pref_error;
    }

    public boolean removeStringValue(String keyName) {
        logDebug("removeValue: Key= " + keyName);
        Preferences.Key<String> ppy_key = PreferencesKeys.stringKey(keyName);
        Single<Preferences> storeStatus = mDataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            // Removing a key that is not present still completes the update, so the call returns
            // true.
            mutablePreferences.remove(ppy_key);
            return Single.just(mutablePreferences);
        });
        Preferences updatedPrefs = storeStatus.onErrorReturnItem(pref_error).blockingGet();
        return updatedPrefs != pref_error;
    }

    private void logError(String logStatement){
        Log.e(TAG, logStatement);
    }
    private void logWarn(String logStatement){
        Log.w(TAG, logStatement);
    }
    private void logDebug(String logStatement){
    }
}
