/*
 * Wraps one Android SQLite connection, either an in-memory database or a private app file, and
 * builds a small key-value table on it when constructed. Every public data method is synchronized
 * on the instance. When the connection is absent or the SQL fails, each one logs the error and
 * returns false, null or -1, or does nothing, instead of throwing. The kv table stores a text
 * value with an update time and a lifetime, both in seconds, and reads hide rows whose lifetime
 * has passed. Subclasses change the schema by overriding createInitialTables, which the
 * constructor calls right after opening.
 */
package com.jalvedex.game.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.Closeable;

public class Database implements Closeable {

    /**
     * Scope codes are stored as plain ints on each instance; the manager gives Page a file name
     * shared by all users and treats every other value as per-user.
     */
    public static final class Scope {
        public static final int Undefined = 0;
        public static final int Page = 1;
        public static final int Window = 2;
        public static final int Connection = 3;
        public static final int Session = 4;
        public static final int User = 5;
        public static final int Global = 6;
    }

    SQLiteDatabase db;
    private boolean _memory;
    private String _dbFilename;
    private String _dbId;
    int _scope;

    protected Database(String dbFile, Context context) {
        this(dbFile, true, context);
    }

    /**
     * If opening the file fails, the file is treated as corrupt and deleted. With reuse false the
     * original error is rethrown wrapped in a RuntimeException; otherwise a fresh empty file is
     * opened, and an error from that second attempt reaches the caller.
     */
    protected Database(String dbFile, boolean reuse, Context context) {
        if (context == null)
            context = EngineManager.getApplicationContext();
        _dbFilename = dbFile;
        if (dbFile == null) {
            // A null path gives a temporary in-memory database whose contents vanish when it is
            // closed.
            db = SQLiteDatabase.create(null);
            _memory = true;
        } else {
            _memory = false;
            try {
                db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
            } catch (Exception e) {
                LogUtils.e(e, "Failed to open " + dbFile);
                // the file is assumed corrupted: delete it and, if allowed, recreate it
                IOUtils.deleteFile(context.getDatabasePath(dbFile));
                LogUtils.i("deleted corrupted db " + dbFile);
                if (!reuse) {
                    throw new RuntimeException(e);
                }
                db = context.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
            }
        }
        // This runs inside the constructor, so an override executes before the subclass
        // constructor body and can rely only on state set up here.
        createInitialTables();
    }

    public String getDbId() {
        return _dbId;
    }

    public void setDbId(String dbId) {
        _dbId = dbId;
    }

    public int getScope() {
        return _scope;
    }

    public void setScope(int scope) {
        _scope = scope;
    }

    public boolean isMemory() {
        return _memory;
    }

    public String getDbFilename() {
        return _dbFilename;
    }

    //
    // instance methods
    //

    protected void createInitialTables() {
        // Because key is the primary key, REPLACE INTO in kvSave overwrites a row instead of
        // adding a duplicate; utime and life are in seconds, and a life of -1 means the row never
        // expires.
        createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
    }

    public synchronized boolean createTable(String sql) {
        boolean ret = false;
        if (db != null) {
            try {
                db.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "Failed to create table with sql %s", sql);
            }
        }
        return ret;
    }

    /**
     * Returns the row count, or -1 when there is no connection or the statement fails, for example
     * when the table does not exist; the table name is joined into the SQL text, not bound.
     */
    public synchronized int countForTable(String table) {
        int ret = -1;
        if (db != null) {
            try {
                SQLiteStatement statement = db.compileStatement("select count(1) from " + table);
                try {
                    ret = (int) statement.simpleQueryForLong();
                } finally {
                    statement.close();
                }
            } catch (SQLException e) {
                LogUtils.e(e, "failed to execute countForTable %s", table);
            }
        }
        return ret;
    }

    public void setSynchronousLevel(int level) {
        // The level is pasted into the statement text, and a failure is only logged by update.
        update("PRAGMA synchronous=" + level);
    }

    public synchronized boolean update(String sql, Object... args) {
        boolean ret = false;
        if (db != null) {
            try {
                // execSQL with bind arguments rejects a null array, so a null varargs is replaced
                // with an empty one.
                if (args == null) args = new Object[0];
                db.execSQL(sql, args);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
            }
        }
        return ret;
    }

    /**
     * Every cell is read with getString, so all values come back as strings in an array sized from
     * the cursor's row and column counts. An empty result gives a zero-length array, and a failed
     * query or missing connection gives null. If reading fails partway, the partly filled array is
     * still returned.
     */
    public synchronized Object[][] newQueryResult(String sql, Object[] bindArgs) {
        Object[][] ret = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                // The arguments pass through convertBindArgs, so null elements are bound as empty
                // strings.
                cursor = db.rawQuery(sql, convertBindArgs(bindArgs));
            } catch (Exception e) {
                LogUtils.e(e, "Failed to rawQuery %s: %s", sql, LangUtils.toString(bindArgs));
            }
            if (cursor != null) {
                try {
                    int columns = cursor.getColumnCount();
                    int rows = cursor.getCount();
                    ret = new Object[rows][columns];
                    int currRow = 0;
                    while (cursor.moveToNext()) {
                        for (int i = 0; i < columns; ++i) {
                            ret[currRow][i] = cursor.getString(i);
                        }
                        ++currRow;
                    }
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to execute newQueryResult");
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    public synchronized void kvSave(String key, String value, long utime, int life) {
        if (db != null) {
            try {
                db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)", new Object[]{key, value, utime, life});
            } catch (Exception e) {
                LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, utime, life);
            }
        }
    }

    public void kvSave(String key, String value) {
        // The current time is taken in whole seconds, the same unit newKV compares against.
        kvSave(key, value, System.currentTimeMillis() / 1000, -1);
    }

    public void kvSave(String key, String value, int life) {
        kvSave(key, value, System.currentTimeMillis() / 1000, life);
    }

    public void kvSaveInt(String key, int value, int life) {
        kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
    }

    public synchronized String newKV(String key) {
        String ret = null;
        if (key == null) return null;
        if (db != null) {
            Cursor cursor = null;
            try {
                // A row is visible while life is -1 or utime plus life is later than now. With
                // utime 1000 and life 60 it is returned at 1059 and hidden from 1060 on; expired
                // rows are filtered out, not deleted.
                String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)", System.currentTimeMillis() / 1000);
                cursor = db.rawQuery(sql, new String[]{key});
                if (cursor != null) {
                    if (cursor.moveToNext()) ret = cursor.getString(0);
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to execute newKV %s", key);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return ret;
    }

    public int kvInt(String key, int defaultValue) {
        // A missing, expired or non-numeric value yields defaultValue through LangUtils.intValue.
        return LangUtils.intValue(newKV(key), defaultValue);
    }

    public boolean deleteKv(String key) {
        return update("delete from kv where key=?", key);
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    //
    // static methods
    //
    public static String[] convertBindArgs(Object[] bindArgs) {
        // rawQuery binds arguments only as strings. A null array passes through as null, each null
        // element becomes an empty string with a warning, and other elements use toString.
        if (bindArgs == null) return null;
        String[] ret = new String[bindArgs.length];
        for (int i = 0; i < bindArgs.length; ++i) {
            Object arg = bindArgs[i];

            if (arg == null) {
                LogUtils.w("null binding is not supported on Android, %s", LangUtils.toString(bindArgs));
                ret[i] = "";
            } else {
                ret[i] = arg.toString();
            }
        }
        return ret;
    }

    public static Database openMemoryDatabase() {
        // Both factories pass a null context, so the constructor falls back to the application
        // context and uses reuse true.
        return new Database(null, null);
    }

    public static Database openFileDatabase(String dbFile) {
        return new Database(dbFile, null);
    }

    public boolean dropDatabase() {
        Context context = EngineManager.getApplicationContext();
        // Deletes the file through the application context by its stored filename; the manager's
        // dropDB closes the instance before calling this.
        return context.deleteDatabase(_dbFilename);
    }
}
