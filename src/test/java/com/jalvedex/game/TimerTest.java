/*
 * Checks the script's timers. A repeating timer fires three times in all, a one-shot fires once,
 * and a timer stopped from another timer's callback fires no more. The timer $p prints only after
 * the stop callback has run. Timers hold while the activity is paused and fire again after it
 * resumes.
 */
package com.jalvedex.game;

import static com.jalvedex.game.DrawingTest.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The script's timers. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Each search starts one character past the last match, so overlapping occurrences are counted
     * too.
     */
    static int count(String out, String text) {
        int n = 0;
        for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1))
            n++;
        return n;
    }

    @Test
    public void timersFireAsAskedStopAndHoldWhilePaused() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " $r = 175 40 @rep \"r\" 0 3", " $repeating = 176 $r", " $f = 175 30 @forever \"f\"",
                " 177 @once 20 \"o\"", " $p = 175 30 @paused \"p\" 0 1", " 113 $p", " 177 @stop 300 null",
                " 175 30 @hold null", " $bad = 112 5", "end",
                "function rep", " print 'rep'", "end", "function forever", " print 'forever'", "end",
                "function once", " print 'once'", "end", "function paused", " print 'paused'", "end",
                "function hold", " print 'hold'", "end",
                "function stop", " 114 $f", " 112 $p", " print 'stopped'", "end"))) {
            assertTrue(g.await("pge: print paused"));
            String out = g.output();
            // The timer $p must print only after stop has acted on it.
            assertTrue(out, out.indexOf("print paused") > out.indexOf("print stopped"));
            assertEquals(1, g.var("repeating"));
            assertEquals(null, g.var("bad"));
            // A callback receives the timer, a number and its payload. The first rep call shows 2
            // and the once call shows 0.
            assertTrue(out.contains("call rep(ViewTimer, 2, \"r\")"));
            assertTrue(out.contains("call once(ViewTimer, 0, \"o\")"));
            // The count of forever prints is taken before 300 ms more. An equal count afterwards
            // proves that stop halted that timer.
            int forever = count(out, "print forever");
            g.run(300);
            out = g.output();
            assertEquals(3, count(out, "print rep"));
            assertEquals(1, count(out, "print once"));
            assertEquals(1, count(out, "print paused"));
            assertEquals(forever, count(out, "print forever"));
            assertTrue(!out.contains("failed"));

            ShadowInstrumentation.getInstrumentation().callActivityOnPause(g.activity);
            // The first 100 ms let pending ticks finish, so the count taken next is the baseline
            // while paused.
            g.run(100);
            int held = count(g.output(), "print hold");
            g.run(300);
            assertEquals(held, count(g.output(), "print hold"));
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(g.activity);
            // After the resume, waits up to 250 rounds of 20 ms for more than two new hold prints.
            for (int i = 0; i < 250 && count(g.output(), "print hold") <= held + 2; i++)
                g.run(20);
            assertTrue(count(g.output(), "print hold") > held + 2);
        }
    }
}
