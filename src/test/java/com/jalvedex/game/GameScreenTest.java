/*
 * Drives the screen's pause, focus and resume through Instrumentation and checks that each one
 * calls its script function. SCRIPT's onpause starts a 50 ms timer whose callback, leave, must not
 * run while the game is paused. It does run once the screen is back. The game must then finish
 * exactly once: one "pge: done" line, and EngineManager is no longer initialized.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.jalvedex.base.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    // Pausing starts a timer that may only fire once the screen is back; it leaves the game twice.
    private static final String SCRIPT = "function initialize\nend\nfunction start\nend\n"
            + "function onpause\n 175 50 @leave 0 0 1\nend\n"
            + "function inbackground\nend\nfunction onresume\nend\nfunction onfocuschanged\nend\n"
            + "function leave\n 93\n 94\nend\n";

    @Test
    public void pauseResumeAndLeavingReachTheScriptAndEndTheGameOnce() throws Exception {
        try (ScriptedGame game = ScriptedGame.start(SCRIPT)) {
            assertTrue(game.await("pge: call start() -> null"));
            CanvasActivity activity = game.activity;
            Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();

            instrumentation.callActivityOnPause(activity);
            assertTrue(game.output().contains("pge: call onpause() -> null"));
            assertTrue(game.await("pge: call inbackground() -> null"));
            // Running 200 ms, four times the timer's 50 ms, while paused shows that the timer is
            // held back.
            game.run(200);
            assertFalse(game.output().contains("pge: call leave("));

            activity.onWindowFocusChanged(false);
            // Losing focus reaches the script as 0.
            assertTrue(game.output().contains("pge: call onfocuschanged(0) -> null"));

            instrumentation.callActivityOnResume(activity);
            assertTrue(game.output().contains("pge: call onresume() -> null"));
            // The held timer fires only after resume.
            assertTrue(game.await("pge: call leave("));
            game.run(200);
            assertTrue(activity.isFinishing());
            String out = game.output();
            // The same first and last index means "pge: done" appears at most once. The next line
            // checks that it appears at all.
            assertEquals(out.indexOf("pge: done"), out.lastIndexOf("pge: done"));
            assertTrue(out.contains("pge: done"));
            assertFalse(EngineManager.isInitialized());
        }
    }
}
