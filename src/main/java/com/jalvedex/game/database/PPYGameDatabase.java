/*
 * Specialises the key-value store so that values are serialized objects kept in a blob column.
 * Every write, including the inherited string and int saves, goes through LangUtils.dumps, and
 * every read goes through kvGet and LangUtils.loads. The static context must be set with
 * setContext before construction, because the constructor hands it to the base class; a null one
 * falls back to the application context. String and int reads succeed only when the stored object
 * deserializes back to a String.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYGameDatabase extends Database {

    public static class ATTR {
        public static final int ATTR_USER_PRIVATE   = 0;
        public static final int ATTR_GLOBAL_PUBLIC  = 1;
        public static final int ATTR_USER_PUBLIC    = 2;
        public static final int ATTR_GLOBAL_PRIVATE = 3;
    }

    public static Context context;

    public PPYGameDatabase(String dbFile) {
        super(dbFile, context);
    }

    public static void setContext(Context context) {
        PPYGameDatabase.context = context;
    }

    public int getBestScore() {
        return kvInt("__bestscore__", 0);
    }

    /**
     * Writes only when the new score beats the stored one and returns the larger value; with 120
     * stored, setBestScore(100) writes nothing and returns 120.
     */
    public int setBestScore(int score) {
        int best = getBestScore();
        if (best < score) {
            kvSaveInt("__bestscore__", score, -1);
        }
        return Math.max(best, score);
    }

    public synchronized void kvSaveObject(String key, Object obj, long utime, int life) {
        if (db != null) {
            try {
                db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[]{key, LangUtils.dumps(obj), utime, life});
            } catch (Exception e) {
                LogUtils.e(e, "Failed to kvSave (%s, %s), %d, %d", key, obj, utime, life);
            }
        }
    }

    public synchronized void kvSaveObject(String key, Object obj) {
        kvSaveObject(key, obj, System.currentTimeMillis() / 1000, -1);
    }

    @Override
    public synchronized void kvSave(String key, String value, long utime, int life) {
        // Routing here makes both kvSave overloads and kvSaveInt store serialized strings, which
        // kvGet and newKV can read back.
        kvSaveObject(key, value, utime, life);
    }

    @Override
    public int kvInt(String key, int defaultValue) {
        return LangUtils.intValue(newKV(key), defaultValue);
    }

    @Override
    protected void createInitialTables() {
        // Same layout as the base table, but value is a blob to match the serialized bytes written
        // by kvSaveObject.
        createTable("create table if not exists kv (key text, value blob, utime integer, life integer, primary key(key))");
    }

    @Override
    public synchronized String newKV(String key) {
        // A missing value, or any stored object that is not a String, yields null.
        Object obj = kvGet(key);
        if (obj instanceof String)
            return (String)obj;
        return null;
    }

    /**
     * Returns null when the key is null, missing or expired, or when the bytes cannot be
     * deserialized; the last case is also logged.
     */
    public synchronized Object kvGet(String key) {
        if (key == null) return null;
        byte[] buf = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)", System.currentTimeMillis() / 1000);
                cursor = db.rawQuery(sql, new String[]{key});
                if (cursor != null) {
                    if (cursor.moveToNext()) buf = cursor.getBlob(0);
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to execute newKV %s", key);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (buf == null)
            return null;
        Object ret = LangUtils.loads(buf);
        if (ret == null) {
            LogUtils.e("Failed to load byte[] for %s", key);
        }
        return ret;
    }
}
