/*
 * Builds views from a script and checks them. Each kind of view must be created, laid out, styled
 * and read back. Dialog buttons, touches and keys must reach the script's callbacks with their
 * codes and coordinates. Image, frame and view animations must load and run. Script lines are
 * joined with DrawingTest.script and results are read through ScriptedGame.var. The looper is
 * polled where image loading or GL rendering happens asynchronously.
 */
package com.jalvedex.game;

import static com.jalvedex.game.DrawingTest.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The script's views, their events, and their animations. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    /**
     * The down time is set 100 ms before now. The event is dispatched straight to the view,
     * without going through its parent.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now - 100, now, action, x, y, 0));
    }

    @Test
    public void buildsViewsAndPassesTheirEvents() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " $root = 163", " $p = 165 $root 1 [0 0 200 200]", " $v = 162 0 [10 10 50 50]", " 164 $p $v",
                " $iv = 165 $p 2 [0 60 16 16]", " $tv = 165 $p 3 [60 0 100 30]", " $et = 165 $p 4 [60 40 100 30]",
                " 165 $root 5 [0 0 9 9]", " $gl = 165 $root 6 [0 0 9 9]", " $wv = 165 $root 8 [0 0 9 9]",
                " $cam = 165 $root 11 [0 0 9 9]", " 165 $root 12 [0 0 9 9]",
                " $kids = 167 $p", " $parent = 168 $tv", " 169 $tv 70 5", " $frame = 169 $tv",
                " 170 $tv 120 30", " $size = 170 $tv", " $centre = 171 $tv",
                " 172 $tv \"Hello\"", " $text = 172 $tv", " 173 $tv 0 16711680", " $bg = 173 $tv 0",
                " 173 $tv 2 255", " 173 $tv 3 1", " $gravity = 173 $tv 3",
                " 173 $et 5 4", " 173 $et 6 2", " 173 $et 7 0", " 172 $et \"123456\"",
                " 193 $iv 0", " $shown = 193 $iv", " 195 $tv", " $fit = 170 $tv", " 197 $tv", " 196 $v",
                " 214 $et 1", " 213 $et 1", " $focus = 213 $et",
                " 215 7 \"Sure?\" 0 \"OK\" @onok \"No\" @onok",
                " 216 $wv \"http://127.0.0.1/page.html\"",
                " 174 $v 13 @onevent \"t\"", " 174 $v 64 @onevent \"k\"", " $bad = 169 'x'",
                " 220 160 235", " $v2 = 165 $root 0 [10 10 20 20]", " print 'views'", "end",
                "function onok", " print 'ok' $1 $2 $3", "end",
                "function onevent", " print 'event' $2 $3 $4 $5", "end", "function drop", " 166 $cam", "end"))) {
            assertTrue(g.await("pge: print views"));
            String out = g.output();
            assertTrue(out, !out.contains("failed"));
            // The view-creating call logs the class name it returns for each kind requested.
            for (String t : new String[] {"PAbsoluteLayout", "PImageView", "PTextView", "PEditText", "PWebView",
                    "PGLView", "WebView", "CameraView"})
                assertTrue(t, out.contains(" 165 -> " + t + "\n"));
            ViewGroup p = (ViewGroup) g.var("p");
            TextView tv = (TextView) g.var("tv");
            // $p holds four children: $v, added explicitly, and $iv, $tv and $et, created inside
            // it.
            assertEquals(4, ((List<?>) g.var("kids")).size());
            assertEquals(p, g.var("parent"));
            // After the move to 70,5, the frame keeps its 100 by 30 size.
            assertEquals(Arrays.asList(70, 5, 100, 30), g.var("frame"));
            assertEquals(Arrays.asList(120, 30), g.var("size"));
            // The centre follows from the frame: 70 + 120/2 = 130 and 5 + 30/2 = 20.
            assertEquals(Arrays.asList(130, 20), g.var("centre"));
            assertEquals("Hello", new String((byte[]) g.var("text"), "UTF-8"));
            // The background reads back as red with alpha 255, while the text colour ends up
            // opaque blue.
            assertEquals(Arrays.asList(0xff0000, 255), g.var("bg"));
            assertEquals(0xff0000ff, tv.getCurrentTextColor());
            assertEquals(1, g.var("gravity"));
            // The earlier settings on $et keep only the first four of the six characters.
            assertEquals("1234", ((EditText) g.var("et")).getText().toString());
            assertEquals(0, g.var("shown"));
            int fit = (Integer) ((List<?>) g.var("fit")).get(0);
            // After resizing to its text, the width must lie strictly between 20 and 120.
            assertTrue("fit " + fit, fit > 20 && fit < 120);
            // $tv ends as the first child and $v as the fourth, not in the order they were added.
            assertEquals(tv, p.getChildAt(0));
            assertEquals(g.var("v"), p.getChildAt(3));
            assertEquals(1, g.var("focus"));
            assertEquals("http://127.0.0.1/page.html", shadowOf((WebView) g.var("wv")).getLastLoadedUrl());
            assertEquals(null, g.var("bad"));
            // A width of 20 in the script becomes 40 in the layout params.
            assertEquals(40, ((View) g.var("v2")).getLayoutParams().width);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
            // Clicking the negative button calls onok with 7, 1 and the button's label.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(g.await("pge: print ok 7 1 \"No\""));

            View v = (View) g.var("v");
            // The script sees the touch down at 20,30 as 10,15 and the touch up at 24,30 as 12,15.
            // The key press reports 29, which is KEYCODE_A.
            touch(v, MotionEvent.ACTION_DOWN, 20, 30);
            touch(v, MotionEvent.ACTION_UP, 24, 30);
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            touch((View) g.var("gl"), MotionEvent.ACTION_DOWN, 1, 1);
            out = g.output();
            assertTrue(out, out.contains("pge: print event 1 \"t\" 10 15\n"));
            assertTrue(out.contains("pge: print event 8 \"t\" null null\n"));
            assertTrue(out.contains("pge: print event 4 \"t\" 12 15\n"));
            assertTrue(out.contains("pge: print event 64 \"k\" 29 null\n"));
            assertTrue(out.contains("pge: glTouchEvent 0 -> false"));
            // Reads the private camera field by reflection, so that its release can be checked
            // after drop.
            Field camera = CameraView.class.getDeclaredField("camera");
            camera.setAccessible(true);
            Camera c = (Camera) camera.get(g.var("cam"));
            g.engine.call("drop", null);   // the camera view leaves the screen and gives its camera back
            assertTrue(shadowOf(c).isReleased());
            // the GL view's renderer runs on the GL surface stand-in
            assertTrue(g.await("pge: glResize 9 9"));
            assertTrue(g.await("pge: glRender"));
        }
    }

    @Test
    public void loadsImageAndFrameAnimationsAndStartsViewAnimations() throws Exception {
        // The image views load icon.png. $fv gets a list of frames with their durations, and $av
        // is given a set of four built animations.
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " $root = 163", " $iv = 165 $root 2 [0 0 16 16]", " 198 $iv \"icon.png\"",
                " $iv2 = 165 $root 2 [0 40 16 16]", " 198 $iv2 \"icon.png\"", " $fv = 165 $root 2 [20 0 16 16]",
                " 198 $fv \"icon.png\" 100 \"animation-frame.png\" 200 null 100 0",
                " $av = 165 $root 3 [0 20 50 20]", " $r = 200 0 90 5 5 0 300", " $s = 201 100 50 100 50 0 0 0 300",
                " $a = 202 100 0 0 300", " $t = 203 0 10 0 10 100 300", " 199 $av $r $s $a $t 207 -1",
                " $bad = 198 'x' \"icon.png\"", " print 'animations'", "end"))) {
            assertTrue(g.await("pge: print animations"));
            ImageView fv = (ImageView) g.var("fv");
            // Waits up to 100 rounds of 50 ms for both bitmaps and the frame animation, then runs
            // 200 ms more.
            for (int i = 0; i < 100 && !(fv.getDrawable() instanceof AnimationDrawable
                    && ((ImageView) g.var("iv")).getDrawable() instanceof BitmapDrawable
                    && ((ImageView) g.var("iv2")).getDrawable() instanceof BitmapDrawable); i++)
                g.run(50);
            g.run(200);
            for (String iv : new String[] {"iv", "iv2"})
                assertEquals(16, ((BitmapDrawable) ((ImageView) g.var(iv)).getDrawable()).getBitmap().getWidth());
            AnimationDrawable frames = (AnimationDrawable) fv.getDrawable();
            // Frame 1 has the 200 ms duration given after animation-frame.png, and the animation
            // loops and runs.
            assertEquals(3, frames.getNumberOfFrames());
            assertEquals(16, ((BitmapDrawable) frames.getFrame(1)).getBitmap().getWidth());
            assertEquals(200, frames.getDuration(1));
            assertTrue(!frames.isOneShot() && frames.isRunning());

            AnimationSet set = (AnimationSet) ((View) g.var("av")).getAnimation();
            assertEquals(4, set.getAnimations().size());
            // The fourth animation in the set starts 100 ms late.
            assertEquals(100, set.getAnimations().get(3).getStartOffset());
            g.run(1000);
            // After 1000 ms the same set is still attached: it has started and has not ended.
            assertTrue(((View) g.var("av")).getAnimation() == set && set.hasStarted() && !set.hasEnded());
            assertEquals(null, g.var("bad"));
            assertTrue(!g.output().contains("failed"));
        }
    }
}
