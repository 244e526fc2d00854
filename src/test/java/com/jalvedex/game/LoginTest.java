/*
 * Logs in against the test server on start and checks the uid, name and id the script reads. It
 * then restarts the game to check that the saved credential logs the same uid back in with a new
 * session key. Last, it sets a wrong social key to check that the refused login is retried while
 * the script's timer keeps ticking. count and awaitCount poll the combined output that these
 * checks rely on.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.game.external.URLLoginRequest;

import java.io.File;
import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String SCRIPT = "function start\n $u = 86\n $n = 359\n $id = 360\n"
            + " 175 200 @tick null 0 0\nend\n"
            + "function tick\nend\n";

    @Test
    public void loginFillsTheSessionAndTheCredentialBringsTheSameUidBack() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: call start() -> null"));
            assertTrue(g.output().contains("server: POST /social/json_login -> 200 login uid 1 by device"));
            assertEquals(1, g.var("id"));
            assertEquals("player1", new String((byte[]) g.var("n"), "UTF-8"));
            assertEquals("1", new String((byte[]) ((Vector<?>) g.var("u")).get(0), "UTF-8"));
            String firstKey = EngineManager.getGameSession().getSessionKey();
            File credential = new File(EngineManager.getApplicationContext().getFilesDir(), URLLoginRequest.FILE_CREDENTIAL);
            // The credential file is written asynchronously, so this polls up to 250 times at 20
            // ms, about 5 s.
            for (int i = 0; i < 250 && credential.length() == 0; i++)
                g.run(20);
            assertTrue(credential.length() > 0);

            // the next start, with the same server, sends the saved credential back
            g.activity.finish();
            g.run(100);
            EngineManager.destroy();
            // The new activity and engine replace the old ones on g, so later awaits and var reads
            // see the second start.
            g.activity = GameRunner.launch(10000, () -> count(g, "server: potp [600, ") >= 2);
            g.engine = g.activity.engine;
            assertTrue(g.await("login uid 1 by credential"));
            // The "pge: 4 360 -> 1" line appears once for each start.
            assertTrue(awaitCount(g, "pge: 4 360 -> 1", 2));
            assertNotEquals(firstKey, EngineManager.getGameSession().getSessionKey());

            // a refused key fails, is retried after its interval, and the game goes on
            SplashActivity.Social_Key = "wrong-key";
            URLLoginRequest.tryLogin();
            // Two 403 lines show that the refused login was tried again.
            assertTrue(awaitCount(g, "server: POST /social/json_login -> 403 wrong api_key", 2));
            int ticks = count(g, "call tick");
            // Ticks keep coming after the refusal, and the uid stays 1.
            assertTrue(awaitCount(g, "call tick", ticks + 1));
            assertEquals(1, EngineManager.getGameSession().getUID());
        }
    }

    /**
     * Pattern.quote keeps "[" in the text literal. The limit -1 keeps trailing empty pieces, so a
     * match at the very end still counts: "aXbX" split on "X" gives 3 pieces, which is 2 matches.
     */
    private static int count(ScriptedGame g, String text) {
        return g.output().split(Pattern.quote(text), -1).length - 1;
    }

    /**
     * Runs the game in 20 ms steps until the text appears n times or 10 s pass, then checks once
     * more so the result covers the last step.
     */
    private static boolean awaitCount(ScriptedGame g, String text, int n) {
        long end = System.currentTimeMillis() + 10000;
        while (count(g, text) < n && System.currentTimeMillis() < end)
            g.run(20);
        return count(g, text) >= n;
    }
}
