/*
 * Each test's script requests a game file, and in loaded it runs media calls on the result in $1.
 * The tests then inspect the shadowed SoundPool, the MediaPlayer or the added video view. fetching
 * builds that two-function script. Missing files are passed as well, and each of them must give
 * null.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.AbsoluteLayout;

import com.jalvedex.base.EngineManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

import standin.GameRunner;

/** Sound effects, music and video from game files the script downloads. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * body is placed between "function loaded" and "end" without a separator, so it must end with
     * a newline.
     */
    private static String fetching(String file, String body) {
        return "function start\n request \"" + file + "\" 0 @loaded 0\nend\nfunction loaded\n" + body + "end\n";
    }

    @Test
    public void soundEffectsLoadAndPlayWithTheScriptsSettings() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(fetching("beep.wav",
                " $s = 376 $1\n $p = 112 $s 2 50 60 1 150\n 113 $p\n 377 $p\n 114 $p\n 115 $s\n"
                        + " $bad = 376 \"nosuch.wav\"\n $none = 112 $bad\n"))) {
            assertTrue(g.await("pge: call loaded("));
            // The engine's SoundPool sits in the private field "sound", which is read by
            // reflection.
            Field f = GameEngine.class.getDeclaredField("sound");
            f.setAccessible(true);
            ShadowSoundPool pool = shadowOf((SoundPool) f.get(g.engine));
            String path = EngineManager.getGameCache().getCacheFile("beep.wav").getAbsolutePath();
            int id = ((PPYSound) g.var("s")).getSoundID();
            // The script's 2 50 60 1 150 show up as loop 2, volumes 0.5 and 0.6, priority 1 and
            // rate 1.5, so the values 50, 60 and 150 are divided by 100.
            assertEquals(new ShadowSoundPool.Playback(id, 0.5f, 0.6f, 1, 2, 1.5f), pool.getPathPlaybacks(path).get(0));
            // The first playback gets play id 1.
            assertEquals(1, ((PPYSoundPlayer) g.var("p")).getPlayID());
            assertNull(g.var("bad"));
            assertNull(g.var("none"));
            assertFalse(g.output().contains("failed"));
        }
    }

    @Test
    public void musicPlaysPausesWithTheScreenAndReportsItsLength() throws Exception {
        GameRunner.hostMedia(new File("stubs/host/files"));
        try (ScriptedGame g = ScriptedGame.start(fetching("music.wav",
                " $m = 111 $1\n 112 $m\n $on = 116 $m\n $d = 117 $m\n 458 $m 50 25\n $bad = 111 \"nosuch.mp3\"\n")
                + "function later\n 113 $m\n $off = 116 $m\n 115 $m\nend\n")) {
            assertTrue(g.await("pge: call loaded("));
            MediaPlayer m = (MediaPlayer) g.var("m");
            ShadowMediaPlayer player = shadowOf(m);
            assertEquals(1, g.var("on"));
            // The music's length is reported as 500.
            assertEquals(500, g.var("d"));
            // 458 $m 50 25 leaves the right volume at 0.25.
            assertEquals(0.25f, player.getRightVolume(), 0);
            assertNull(g.var("bad"));
            g.activity.onPause();
            // Pausing the screen stops the player, and resuming starts it again.
            assertEquals(State.STOPPED, player.getState());
            g.activity.onResume();
            assertEquals(State.STARTED, player.getState());
            g.engine.call("later", null);
            // After later runs, the playing check gives 0 and the player is in the END state.
            assertEquals(0, g.var("off"));
            assertEquals(State.END, player.getState());
        }
    }

    @Test
    public void videoViewIsAddedForAGameFileOnly() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(fetching("clip.mp4",
                " $v = 464 $engine $1 [10 20 100 50]\n $bad = 464 $engine \"nosuch.mp4\" [0 0 1 1]\n")
                .replace("function start\n", "function start\n $engine = 163\n"))) {
            assertTrue(g.await("pge: call loaded("));
            PVideoView v = (PVideoView) g.var("v");
            // The view is added to the engine view, and the list [10 20 100 50] gives width 100
            // and y 20.
            assertSame(g.engine, v.getParent());
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
            assertEquals(100, lp.width);
            assertEquals(20, lp.y);
            assertNull(g.var("bad"));
        }
    }
}
