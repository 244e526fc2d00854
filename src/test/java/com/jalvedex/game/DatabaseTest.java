/*
 * Runs a script against the local key-value database and checks what each read returns: strings as
 * UTF-8 bytes, lists as Vector, maps as HashMap, and null for a missing or deleted key. Entries
 * are then written straight through PPYGameDatabase to test expiry. Switching the session user
 * shows that values are kept per user while the $page store is shared, and the test finally drops
 * the store.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.database.PPYGameDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script's local database: per scope, typed values, expiry, per user, drop. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void valuesKeepTheirTypesPerUserUntilDropped() throws Exception {
        try (ScriptedGame g = ScriptedGame.start("function start\n $db = 368 5\n"
                + " 369 $db \"coins\" 120 \"name\" \"ann\" \"list\" [1 \"x\"] \"map\" {\"a\" 2}\n"
                + " $coins = 128 $db \"coins\"\n $all = 128 $db \"name\" \"list\" \"map\"\n $never = 128 $db \"never\"\n"
                + " $del = 19 $db \"coins\"\n $gone = 128 $db \"coins\"\n $page = 368 1\n 369 $page \"shared\" 5\nend\n"
                + "function reopen\n $db2 = 368 5\n $name = 128 $db2 \"name\" \"old\" \"fresh\"\n"
                + " $page2 = 368 1\n $shared = 128 $page2 \"shared\"\nend\n"
                + "function drop\n 115 $db\n $db3 = 368 5\n $dropped = 128 $db3 \"name\"\nend\n")) {
            assertTrue(g.await("pge: call start()"));
            assertEquals(120, g.var("coins"));
            Vector<?> all = (Vector<?>) g.var("all");
            assertEquals("ann", new String((byte[]) all.get(0), "UTF-8"));
            assertEquals(1, ((Vector<?>) all.get(1)).get(0));
            assertTrue(((HashMap<?, ?>) all.get(2)).containsValue(2));
            assertNull(g.var("never"));
            // $del is 1 for a key that existed, and the read right after it returns null.
            assertEquals(1, g.var("del"));
            assertNull(g.var("gone"));

            // a value lives for its life (in seconds) from the time it was saved
            long now = System.currentTimeMillis() / 1000;
            PPYGameDatabase db = (PPYGameDatabase) g.var("db");
            db.kvSaveObject("old", 7, now - 100, 60);
            db.kvSaveObject("fresh", 8, now - 100, 120);
            g.engine.call("reopen", null);
            // "old" was saved 100 s ago with a life of 60 s, so it expired 40 s ago and reads
            // null; "fresh" has 120 s, with 20 s left, and reads 8.
            assertEquals(Arrays.asList(null, 8), ((Vector<?>) g.var("name")).subList(1, 3));

            EngineManager.getGameSession().setUID(2);
            g.engine.call("reopen", null);
            // User 2 sees no name, since it was saved under user 1 in start, but still sees the
            // shared value.
            assertNull(((Vector<?>) g.var("name")).get(0));
            assertEquals(5, g.var("shared"));

            EngineManager.getGameSession().setUID(1);
            g.engine.call("reopen", null);
            assertEquals("ann", new String((byte[]) ((Vector<?>) g.var("name")).get(0), "UTF-8"));

            g.engine.call("drop", null);
            // After the drop, reopening the same store finds the name gone.
            assertNull(g.var("dropped"));
            assertFalse(g.output().contains("failed"));
        }
    }
}
