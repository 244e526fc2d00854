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
import java.util.Set;
import java.util.TreeSet;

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
     * Each entry is the key name, a type tag and the value.
     */
    private static class FileStore extends RxDataStore<Preferences> {
        private static final int INT = 0, LONG = 1, FLOAT = 2, DOUBLE = 3, BOOLEAN = 4, STRING = 5,
                STRING_SET = 6, BYTES = 7;

        private final File file;
        private Preferences current;

        FileStore(File file) {
            this.file = file;
        }

        @Override
        public Flowable<Preferences> data() {
            return Flowable.fromCallable(this::current);
        }

        @Override
        public Single<Preferences> updateDataAsync(Function<Preferences, Single<Preferences>> transform) {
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
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String name = readString(in);
                    int type = in.readByte();
                    switch (type) {
                        case INT:
                            prefs.set(PreferencesKeys.intKey(name), in.readInt());
                            break;
                        case LONG:
                            prefs.set(PreferencesKeys.longKey(name), in.readLong());
                            break;
                        case FLOAT:
                            prefs.set(PreferencesKeys.floatKey(name), in.readFloat());
                            break;
                        case DOUBLE:
                            prefs.set(PreferencesKeys.doubleKey(name), in.readDouble());
                            break;
                        case BOOLEAN:
                            prefs.set(PreferencesKeys.booleanKey(name), in.readBoolean());
                            break;
                        case STRING:
                            prefs.set(PreferencesKeys.stringKey(name), readString(in));
                            break;
                        case STRING_SET: {
                            Set<String> set = new TreeSet<String>();
                            int size = in.readInt();
                            for (int j = 0; j < size; j++)
                                set.add(readString(in));
                            prefs.set(PreferencesKeys.stringSetKey(name), set);
                            break;
                        }
                        case BYTES:
                            prefs.set(PreferencesKeys.byteArrayKey(name), readBytes(in));
                            break;
                        default:
                            throw new IOException("Unknown preference type " + type + " in " + file);
                    }
                }
            }
            return prefs.toPreferences();
        }

        @SuppressWarnings("unchecked")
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
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        out.writeByte(INT);
                        out.writeInt((Integer) value);
                    } else if (value instanceof Long) {
                        out.writeByte(LONG);
                        out.writeLong((Long) value);
                    } else if (value instanceof Float) {
                        out.writeByte(FLOAT);
                        out.writeFloat((Float) value);
                    } else if (value instanceof Double) {
                        out.writeByte(DOUBLE);
                        out.writeDouble((Double) value);
                    } else if (value instanceof Boolean) {
                        out.writeByte(BOOLEAN);
                        out.writeBoolean((Boolean) value);
                    } else if (value instanceof String) {
                        out.writeByte(STRING);
                        writeString(out, (String) value);
                    } else if (value instanceof Set) {
                        out.writeByte(STRING_SET);
                        Set<String> set = (Set<String>) value;
                        out.writeInt(set.size());
                        for (String s : set)
                            writeString(out, s);
                    } else if (value instanceof byte[]) {
                        out.writeByte(BYTES);
                        writeBytes(out, (byte[]) value);
                    } else {
                        throw new IOException("Unsupported preference value " + value.getClass());
                    }
                }
                out.flush();
                stream.getFD().sync();
            }
            if (!tmp.renameTo(file))
                throw new IOException("Cannot replace " + file);
        }

        private static String readString(DataInputStream in) throws IOException {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
        }

        private static byte[] readBytes(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }

        private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
            out.writeInt(b.length);
            out.write(b);
        }
    }
}
