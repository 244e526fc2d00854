/*
 * Exercises how the script gets files. Requests are fetched from the game server into the cache,
 * and a script callback runs on success and on failure. The tests also cover sprite sheet tables,
 * XML parsed into nested maps, and compression round trips through GameEngine's static helpers.
 * Downloads finish asynchronously, so the tests wait with ScriptedGame.await or run the looper in
 * bounded loops. Parsed XML keys are UTF-8 byte arrays, so the private helpers compare them as
 * text.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game files downloaded from the server stand-in into the cache, sprite sheets and XML. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void downloadsFillTheCacheAndTellTheScript() throws Exception {
        // Done prints its three arguments: the file name, 1 or 0 for the outcome, and the payload.
        // Retry, called with 0 for the missing file, asks again and names done as its callback.
        try (ScriptedGame g = ScriptedGame.start("function start\n $root = 163\n"
                + " $img = 165 $root 2 [0 0 16 16]\n 198 $img \"icon.png\"\n"
                + " $ok = request \"reels.xml\" 0 @done \"p\"\n $miss = request \"nosuch.png\" 0 @retry \"q\"\n"
                + " $one = 156 \"sheet.png\"\n 157 [\"beep.wav\" \"clip.mp4\"]\nend\n"
                + "function done\n print $1 $2 $3\nend\nfunction again\n 378 \"sheet.plist\" 0 @done \"a\"\nend\n"
                + "function retry\n request \"nosuch.png\" 0 @done \"q2\"\nend\n"
                + "function check\n $a = 155 \"sheet.png\"\n $b = 155 \"beep.wav\"\n $c = 155 \"clip.mp4\"\nend\n"
                + "function recheck\n $again = request \"reels.xml\" 0 @done \"r\"\n $exp = 180 \"reels.xml\"\n $left = 155 \"reels.xml\"\nend\n")) {
            assertTrue(g.await("pge: call done(\"reels.xml\", 1, \"p\")"));
            assertTrue(g.await("pge: call retry(\"nosuch.png\", 0, \"q\")"));
            assertTrue(g.await("pge: call done(\"nosuch.png\", 0, \"q2\")")); // the callback's own new request
            assertEquals(true, g.var("ok"));
            assertEquals(1, g.var("one"));
            ImageView img = (ImageView) g.var("img");
            // Allows up to 200 rounds of 50 ms. Check is called again each round, because its
            // variables only change when it runs. The loop ends when the image has a drawable and
            // all three files report 1.
            for (int i = 0; i < 200 && (img.getDrawable() == null || !Integer.valueOf(1).equals(g.var("a"))
                    || !Integer.valueOf(1).equals(g.var("b")) || !Integer.valueOf(1).equals(g.var("c"))); i++) {
                g.run(50);
                g.engine.call("check", null);
            }
            // Runs once the cache is filled. Its three results are expected to be false, 1 and 0.
            g.engine.call("recheck", null);
            // The bitmap's 16-pixel width shows that the downloaded icon was loaded into the view.
            assertEquals(16, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
            assertEquals(1, g.var("a"));
            assertEquals(1, g.var("b"));
            assertEquals(false, g.var("again"));
            assertEquals(1, g.var("exp"));
            assertEquals(0, g.var("left"));
        }
    }

    @Test
    public void spriteSheetsXmlAndCompression() throws Exception {
        // The script asks for one sheet table that exists and one that does not. It also parses
        // XML from a downloaded file, from a string and from a missing file, and it compresses and
        // decompresses a text as well as a plain string.
        try (ScriptedGame g = ScriptedGame.start("function start\n 378 \"sheet.plist\" 0 @done \"s\"\n"
                + " 378 \"nosuch.plist\" 0 @done \"t\"\n $ok = request \"reels.xml\" 0 @xml 0\n"
                + " $z = 442 \"slots slots slots slots\"\n $u = 443 $z\n $bad = 443 \"plain\"\nend\n"
                + "function done\n print $1 $2 $3\nend\nfunction again\n 378 \"sheet.plist\" 0 @done \"a\"\nend\n"
                + "function xml\n $x = 379 $1 1\n $xs = 379 \"<a>h\u00e9</a>\" 0\n $nx = 379 \"nosuch.xml\" 1\nend\n")) {
            assertTrue(g.await("pge: call done(\"sheet.plist\", 1, \"s\")"));
            g.engine.call("again", null);   // a table already loaded calls back too
            assertTrue(g.await("pge: call done(\"sheet.plist\", 1, \"a\")"));
            assertTrue(g.await("pge: call done(\"nosuch.plist\", 0, \"t\")"));
            assertTrue(g.await("pge: call xml("));
            String out = g.output();
            // Each frame of the sheet is printed with its source image and numbers. The second
            // frame differs from the first only by 16 in the first number.
            assertTrue(out.contains("pge: restable \"sheet.plist/red.png\" = [\"sheet.png\" 0 0 16 16 16 16 0 0]"));
            assertTrue(out.contains("pge: restable \"sheets/blue.png\" = [\"sheet.png\" 16 0 16 16 16 16 0 0]"));
            // Parsed elements are maps. Attributes sit under "#attributes", children form a Vector
            // under "#children" and text sits under "#text".
            Map<?, ?> reels = (Map<?, ?>) get((Map<?, ?>) g.var("x"), "reels");
            assertEquals("2", text(get((Map<?, ?>) get(reels, "#attributes"), "count")));
            Map<?, ?> reel = (Map<?, ?>) get((Map<?, ?>) ((Vector<?>) get(reels, "#children")).get(0), "reel");
            assertEquals("cherry bell", text(get(reel, "#text")));
            // Parsing a missing file gives null.
            assertNull(g.var("nx"));
            assertEquals("h\u00e9", text(get((Map<?, ?>) get((Map<?, ?>) g.var("xs"), "a"), "#text")));
            // Compressing changes the bytes, decompressing restores them exactly, and
            // decompressing plain text gives null.
            assertFalse("slots slots slots slots".equals(text(g.var("z"))));
            assertArrayEquals("slots slots slots slots".getBytes(StandardCharsets.UTF_8), (byte[]) g.var("u"));
            assertNull(g.var("bad"));
        }
    }

    @Test
    public void truncatedCompressedDataDoesNotDecompress() throws Exception {
        // The last 6 bytes are cut off. The call runs on a daemon thread with a 10-second bound,
        // so a decompress that blocks fails the test instead of hanging the run.
        byte[] z = GameEngine.compress("slots slots slots slots".getBytes(StandardCharsets.UTF_8), 5);
        FutureTask<byte[]> inflate = new FutureTask<byte[]>(() -> GameEngine.decompress(Arrays.copyOf(z, z.length - 6)));
        Thread thread = new Thread(inflate);
        thread.setDaemon(true);
        thread.start();
        assertNull(inflate.get(10, TimeUnit.SECONDS)); // no wait for input that cannot come
    }

    /** The value under a UTF-8 byte[] key of the script's map form. */
    private static Object get(Map<?, ?> map, String key) {
        // Entries are scanned one by one. Byte array keys compare by identity, so looking one up
        // with a new array would miss. Null is returned when no key matches.
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (key.equals(text(e.getKey())))
                return e.getValue();
        }
        return null;
    }

    private static String text(Object bytes) {
        // Throws ClassCastException when the value is not a byte array.
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }
}
