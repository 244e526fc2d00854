/*
 * Caches open game databases in a lazily created singleton, grouped first by scope and then by
 * file name. openDatabase hashes an id into a file name, looks it up, and on a miss opens and
 * registers a new database, so repeated calls with the same id and scope share one instance. clear
 * closes every cached database and discards the singleton, while dropDB unregisters, closes and
 * deletes a single one.
 */
package com.jalvedex.game.database;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

public class PPYGameDatabaseManager {

    private static PPYGameDatabaseManager ourInstance;
    private HashMap<Integer, HashMap<String, PPYGameDatabase>> _scopeMap;
    static final String DEFAULTDATABASE = "__default__";

    public synchronized static PPYGameDatabaseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PPYGameDatabaseManager();
        }
        return ourInstance;
    }

    public PPYGameDatabaseManager() {
        _scopeMap = new HashMap<Integer, HashMap<String, PPYGameDatabase>>();
    }

    protected HashMap<String, PPYGameDatabase> ensureMap(int scope) {
        HashMap<String, PPYGameDatabase> map = _scopeMap.get(scope);
        if (map == null) {
            map = new HashMap<String, PPYGameDatabase>();
            _scopeMap.put(scope, map);
        }
        return map;
    }

    private String getDBName(String dbId, int scope) {
        // Hashing the id with md5 turns any string into a usable file name. Page scope files are
        // shared, while every other scope embeds the current session UID, so the same id under
        // another user maps to a different file.
        String md5 = IOUtils.md5(dbId);
        if (scope == Database.Scope.Page) {
            return LangUtils.format("game.%s.db", md5);
        }

        // any other scope is stored per user
        return LangUtils.format("game.%d.%s.db", EngineManager.getGameSession().getUID(), md5);
    }

    protected PPYGameDatabase createDatabase(String dbId, int scope) {
        String dbName = getDBName(dbId, scope);
        PPYGameDatabase ret = new PPYGameDatabase(dbName);
        // The stored id is the file name, not the caller's id, because the maps are keyed by file
        // name and findDatabase recomputes that name.
        ret.setDbId(dbName);
        ret.setScope(scope);
        addDatabase(ret, scope);
        return ret;
    }

    /**
     * Only looks in the cache and returns null on a miss; it never opens a database.
     */
    public synchronized PPYGameDatabase findDatabase(String dbId, int scope) {
        PPYGameDatabase ret = null;
        HashMap<String, PPYGameDatabase> hmap = _scopeMap.get(scope);
        if (hmap != null) {
            ret = hmap.get(getDBName(dbId, scope));
        }
        return ret;
    }

    public synchronized PPYGameDatabase openDatabase(int scope) {
        return openDatabase(DEFAULTDATABASE, scope);
    }

    public synchronized PPYGameDatabase openDatabase(int dbType, int scope) {
        return openDatabase(DEFAULTDATABASE, scope);
    }

    public synchronized PPYGameDatabase openDatabase(String dbId, int scope) {
        PPYGameDatabase ret = findDatabase(dbId, scope);
        if (ret == null) {
            ret = createDatabase(dbId, scope);
        }
        return ret;
    }

    public synchronized void addDatabase(PPYGameDatabase db, int scope) {
        if (db == null || db.getDbId() == null) {
            LogUtils.e("db or db name is null %s", db);
            return;
        }

        HashMap<String, PPYGameDatabase> hmap = ensureMap(scope);
        // On a duplicate name the first instance stays registered and the new one is left out of
        // the map with a warning.
        if (!hmap.containsKey(db.getDbId()))
            hmap.put(db.getDbId(), db);
        else
            LogUtils.w("key already exists %s", db.getDbId());
    }

    public synchronized void clear() {
        for (HashMap<String, PPYGameDatabase> hmap : _scopeMap.values()) {
            Iterator<PPYGameDatabase> iterator = hmap.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().close();
            }
        }
        _scopeMap.clear();
        // Nulling the singleton makes the next getInstance build a fresh, empty manager.
        ourInstance = null;
    }

    public synchronized void dropDB(PPYGameDatabase db) {
        // The map is chosen by the scope recorded on the database when it was created.
        HashMap<String, PPYGameDatabase> hmap = _scopeMap.get(db.getScope());
        if (hmap != null) {
            hmap.remove(db.getDbId());
        }
        // The connection is closed before its file is deleted.
        db.close();
        db.dropDatabase();
    }
}
