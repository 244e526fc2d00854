package com.jalvedex.game.database;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KvStoreTest {

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void rowsExpireAtUtimePlusLifeButStayInTheTable() {
        Database db = Database.openMemoryDatabase();
        db.kvSave("never", "a", 0, -1);
        db.kvSave("gone", "b", now() - 60, 60);
        db.kvSave("live", "c", now() - 10, 60);
        db.kvSaveInt("n", 12, 60);
        assertEquals("a", db.newKV("never"));
        assertNull(db.newKV("gone"));
        assertEquals("c", db.newKV("live"));
        assertEquals(12, db.kvInt("n", 5));
        assertEquals(5, db.kvInt("gone", 5));
        assertEquals(4, db.countForTable("kv"));
        assertTrue(db.deleteKv("live"));
        assertNull(db.newKV("live"));
        db.close();
    }

    @Test
    public void queryResultsAreTextAndANullArgumentMatchesTheEmptyString() {
        Database db = Database.openMemoryDatabase();
        db.kvSave("", "empty", 7, -1);
        assertArrayEquals(new Object[][] {{"empty", "7"}},
                db.newQueryResult("select value, utime from kv where key=?", new Object[] {null}));
        assertEquals(0, db.newQueryResult("select value from kv where key=?", new Object[] {"x"}).length);
        assertNull(db.newQueryResult("select value from nowhere", null));
        db.close();
    }

    @Test
    public void gameDatabaseKeepsScriptValuesAsBlobs() {
        PPYGameDatabase.setContext(RuntimeEnvironment.getApplication());
        PPYGameDatabase db = new PPYGameDatabase("blobs.db");
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        map.put(1, 2);
        Vector<Object> value = new Vector<Object>();
        value.add(7);
        value.add("text".getBytes(UTF_8));
        value.add(map);
        db.kvSaveObject("v", value);
        db.kvSave("s", "plain", now(), -1);
        db.kvSaveObject("old", 1, now() - 60, 60);
        assertEquals(50, db.setBestScore(50));
        assertEquals(50, db.setBestScore(40));
        db.close();

        db = new PPYGameDatabase("blobs.db");
        Vector<?> back = (Vector<?>) db.kvGet("v");
        assertEquals(7, back.get(0));
        assertArrayEquals("text".getBytes(UTF_8), (byte[]) back.get(1));
        assertEquals(map, back.get(2));
        assertEquals("plain", db.newKV("s"));
        assertNull(db.newKV("v"));
        assertNull(db.kvGet("old"));
        assertEquals(50, db.getBestScore());
        assertEquals(60, db.setBestScore(60));
        db.close();
        PPYGameDatabase.setContext(null);
    }

    @Test
    public void pageScopeIsSharedAndOtherScopesArePerUser() throws Exception {
        EngineManager.initialize(RuntimeEnvironment.getApplication());
        PPYGameDatabaseManager manager = PPYGameDatabaseManager.getInstance();
        try {
            String md5 = IOUtils.md5("scores");
            EngineManager.getGameSession().setUID(1);
            PPYGameDatabase page = manager.openDatabase("scores", Database.Scope.Page);
            PPYGameDatabase user1 = manager.openDatabase("scores", Database.Scope.User);
            assertEquals("game." + md5 + ".db", page.getDbId());
            assertEquals("game.1." + md5 + ".db", user1.getDbId());
            assertSame(user1, manager.openDatabase("scores", Database.Scope.User));
            user1.kvSave("k", "one");

            EngineManager.getGameSession().setUID(2);
            assertSame(page, manager.openDatabase("scores", Database.Scope.Page));
            PPYGameDatabase user2 = manager.openDatabase("scores", Database.Scope.User);
            assertEquals("game.2." + md5 + ".db", user2.getDbId());
            assertNull(user2.newKV("k"));
            // the type is ignored: both open the scope's default database
            assertSame(manager.openDatabase(Database.Scope.Window), manager.openDatabase(3, Database.Scope.Window));

            EngineManager.getGameSession().setUID(1);
            manager.dropDB(user1);
            PPYGameDatabase reopened = manager.openDatabase("scores", Database.Scope.User);
            assertNotSame(user1, reopened);
            assertNull(reopened.newKV("k"));
        } finally {
            manager.clear();
            EngineManager.destroy();
        }
        assertNotSame(manager, PPYGameDatabaseManager.getInstance());
    }
}
