/*
 * Checks that key presses reach the script and that the options menu shows the script's menus. In
 * the key test, initialize starts a 20 ms timer. Its poll prints three key values on each tick,
 * and the test awaits particular lines after pressing keys. In the menu test, initialize builds a
 * menu and a submenu. Two 300 ms timers then record whether the menu is shown and hidden, and the
 * test performs items through the shadowed options menu.
 */
package com.jalvedex.game;

import static com.jalvedex.game.DrawingTest.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /**
     * Sends a down and then an up event so no key stays held. It returns only the down event's
     * result, which tells whether the activity handled the key.
     */
    static boolean press(ScriptedGame g, int key) {
        boolean down = g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        return down;
    }

    @Test
    public void keysReachTheScriptAndBackIsConsumed() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize", " 175 20 @poll null", "end",
                "function poll", " 70", " $up = 67 4096", " $back = 67 1048576", " $ctrl = 68 4096",
                " print 'keys' $up $back $ctrl", "end"))) {
            // Before any key is pressed, poll prints 0 0 0.
            assertTrue(g.await("pge: print keys 0 0 0"));
            // in touch mode nothing has the focus: Back goes to CanvasActivity, which keeps the game
            assertTrue(press(g, KeyEvent.KEYCODE_BACK));
            assertTrue(!g.activity.isFinishing());
            // a key pad leaves touch mode, and the focus goes to the game screen
            g.activity.getWindow().getDecorView().requestFocusFromTouch();
            press(g, KeyEvent.KEYCODE_A);
            g.run(200);
            // The A key changes none of the values poll prints, so no "keys 1" line appears within
            // 200 ms.
            assertTrue(!g.output().contains("print keys 1"));
            press(g, KeyEvent.KEYCODE_DPAD_UP);
            // D-pad up turns on the first and third values, and Back below turns on only the
            // second.
            assertTrue(g.await("pge: print keys 1 0 1"));
            press(g, KeyEvent.KEYCODE_BACK);
            assertTrue(g.await("pge: print keys 0 1 0"));
            assertTrue(!g.activity.isFinishing());
        }
    }

    @Test
    public void optionsMenuShowsTheScriptsMenusAndRunsTheirActions() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " $play = 370 \"Play\" @onplay", " $more = 370 \"More\" null null \"Sound\" @onsound \"Help\" @onhelp",
                " 371 $play 5 $more", " 374", " 177 @check 300 null", "end",
                "function check", " $shown = 375", " 372", " 177 @closed 300 null", "end",
                "function closed", " $hidden = 375", "end",
                "function onplay", " print 'play'", "end", "function onsound", " print 'sound'", "end",
                "function onhelp", " print 'help'", "end"))) {
            // closed runs last, after both 300 ms timers, so waiting for its call means $shown and
            // $hidden are both set.
            assertTrue(g.await("pge: call closed("));
            assertEquals(1, g.var("shown"));
            assertEquals(0, g.var("hidden"));
            Menu menu = shadowOf(g.activity).getOptionsMenu();
            // There are two top-level items: Play, and More with its two-item submenu.
            assertEquals(2, menu.size());
            assertEquals("Play", menu.getItem(0).getTitle().toString());
            assertEquals(2, menu.getItem(1).getSubMenu().size());
            // Id 0 runs onplay and submenu id 1 runs onhelp, as the printed lines show, while
            // onsound must never run.
            menu.performIdentifierAction(0, 0);
            menu.getItem(1).getSubMenu().performIdentifierAction(1, 0);
            assertTrue(g.await("pge: print help"));
            assertTrue(g.output().contains("pge: print play"));
            assertTrue(!g.output().contains("print sound"));
            assertTrue(!g.output().contains("failed"));
        }
    }
}
