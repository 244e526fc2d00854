/*
 * Checks that an unlock made while the game server is down stays in the pending list and is sent
 * with the next list request. Each call to done prints its four arguments, and across the four
 * calls the first argument runs 1, 2, 3, 4.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    private static final String SCRIPT = "function start\n"
            + " 439 2 @done \"known\"\n 439 99 @done \"unknown\"\nend\n"
            + "function offline\n 439 3 @done \"offline\"\nend\n"
            + "function list\n 438 @done \"list\"\nend\n"
            + "function done\n print \"done\" $1 $2 $3 $4\nend\n";

    @Test
    public void unlockWhileOfflineStaysPendingAndGoesWithTheNextList() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: print \"done\" 1 1 {\"ret\" 1} \"known\""));
            assertTrue(g.await("pge: print \"done\" 2 1 {\"ret\" 0} \"unknown\""));
            // Neither online unlock leaves anything pending, whether the id is known (ret 1) or
            // not (ret 0).
            assertEquals("", EngineManager.getAchieveDB().stringList());

            g.server.stop();
            g.engine.call("offline", null);
            assertTrue(g.await("pge: print \"done\" 3 0 null \"offline\""));
            assertEquals("3", EngineManager.getAchieveDB().stringList());

            g.server.start();
            g.engine.call("list", null);
            assertTrue(g.await("pge: call done(4, 1, {"));
            assertTrue(g.output().contains("{\"aid\":3,\"title\":\"Jackpot\",\"desc\":\"Hit the jackpot\",\"secret\":1,\"unlock\":1}"));
            // Id 3, pending since the offline call, comes back unlocked in the list, and the list
            // call empties the pending store.
            assertEquals("", EngineManager.getAchieveDB().stringList());
        }
    }
}
