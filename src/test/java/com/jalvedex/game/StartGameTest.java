/*
 * Checks startup through the splash screen. A normal launch runs the script's initialize before
 * start and leaves user id 1 in the session. A splash with neither a script nor a reachable server
 * shows the warning dialog. A failed script download with no script to fall back on then shows a
 * new dialog.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evtatra.slots.R;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.SplashActivity;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Test
    public void startsThroughSplashIntoTheScript() throws Exception {
        try (ScriptedGame game = ScriptedGame.start("function initialize\n $w = 163\nend\nfunction start\n print 'up'\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            assertTrue(game.output().contains("pge: call initialize() -> null"));
            // The root view value the script reads in initialize is the engine itself.
            assertEquals(game.engine, game.var("w"));
            // The login done at startup leaves user id 1 in the game session.
            assertEquals(1, EngineManager.getGameSession().getUID());
        }
    }

    @Test
    public void withNoScriptAndNoServerTheUpdateErrorShows() throws Exception {
        try {
            // No ScriptedGame is used here, so no server runs and the splash screen cannot update.
            Robolectric.buildActivity(SplashActivity.class).setup();
            long end = System.currentTimeMillis() + 10000;
            while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end)
                GameRunner.runLooper(20);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warning), shadowOf(dialog).getTitle());
            // a script download that fails, with no script to fall back on, shows it too
            EngineManager.getGameCache().checkScriptUpdate(new URL("http://127.0.0.1:9/"), null);
            end = System.currentTimeMillis() + 10000;
            while (ShadowAlertDialog.getLatestAlertDialog() == dialog && System.currentTimeMillis() < end)
                GameRunner.runLooper(20);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        } finally {
            // The splash initialized EngineManager without a ScriptedGame to close it, so it is
            // destroyed here even on failure.
            EngineManager.destroy();
        }
    }
}
