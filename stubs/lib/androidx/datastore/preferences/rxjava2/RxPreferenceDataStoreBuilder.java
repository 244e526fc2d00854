/*
 * Stand-in for androidx.datastore.preferences.rxjava2.RxPreferenceDataStoreBuilder
 * (androidx.datastore:datastore-preferences-rxjava2), which the registry does not serve. Only the
 * members the project calls. Built on datastore-preferences-core and RxJava 2.
 */
package androidx.datastore.preferences.rxjava2;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.rxjava2.RxDataStore;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the preferences store kept in the app's file datastore/NAME.preferences_pb. Builders for
 * the same file share one store, so every builder in the process sees the same values.
 */
public class RxPreferenceDataStoreBuilder {
    private static final Map<String, FileStore> STORES = new HashMap<String, FileStore>();

    private final File file;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        file = new File(new File(context.getFilesDir(), "datastore"), name + ".preferences_pb");
    }

    public RxDataStore<Preferences> build() {
        synchronized (STORES) {
            // The library's build makes a new store on each call, and two active stores for one
            // file throw IllegalStateException on use; here each path gets one shared store.
            FileStore store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new FileStore(file);
                STORES.put(file.getAbsolutePath(), store);
            }
            return store;
        }
    }

    /**
     * Reads the file on first use and rewrites it whole, through a temporary file, on each change.
     * Each entry is the key name and its value: the project stores strings only.
     */
    private static class FileStore extends RxDataStore<Preferences> {
        private final File file;
        private Preferences current;

        FileStore(File file) {
            this.file = file;
        }

        @Override
        public Flowable<Preferences> data() {
            // Emits one snapshot and completes, whereas the library's data() also emits each later
            // change.
            return Flowable.fromCallable(this::current);
        }

        @Override
        public Single<Preferences> updateDataAsync(Function<Preferences, Single<Preferences>> transform) {
            // Runs on the subscribing thread, not on the library's default Schedulers.io().
            return Single.fromCallable(() -> {
                synchronized (this) {
                    Preferences updated = transform.apply(current()).blockingGet().toPreferences();
                    if (!updated.equals(current)) {
                        write(updated);
                        current = updated;
                    }
                    return updated;
                }
            });
        }

        private synchronized Preferences current() throws IOException {
            if (current == null)
                current = file.exists() ? read() : PreferencesFactory.createEmpty();
            return current;
        }

        private Preferences read() throws IOException {
            MutablePreferences prefs = PreferencesFactory.createMutable();
            // Reads a count and then length-prefixed UTF-8 name and value pairs, not the library's
            // protobuf, so neither can read the other's file.
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                    prefs.set(PreferencesKeys.stringKey(readString(in)), readString(in));
            }
            return prefs.toPreferences();
        }

        private void write(Preferences prefs) throws IOException {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            File tmp = new File(dir, file.getName() + ".tmp");
            Map<Preferences.Key<?>, Object> map = prefs.asMap();
            FileOutputStream stream = new FileOutputStream(tmp);
            try (DataOutputStream out = new DataOutputStream(stream)) {
                out.writeInt(map.size());
                for (Map.Entry<Preferences.Key<?>, Object> entry : map.entrySet()) {
                    writeString(out, entry.getKey().getName());
                    writeString(out, (String) entry.getValue());
                }
                out.flush();
                stream.getFD().sync();
            }
            if (!tmp.renameTo(file))
                throw new IOException("Cannot replace " + file);
        }

        private static String readString(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
    }
}
