/*
 * Runs one script that calls many utility built-ins in turn, storing results in variables, and
 * compares them with known answers. The values checked cover several kinds. Random numbers repeat
 * after the same reseed, strings come back as UTF-8 byte arrays, and the engine's clock agrees
 * between milliseconds and seconds. Pack, dump, MD5 and encrypt results are checked against their
 * inputs or fixed answers. A substring past the end yields null without stopping the script.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.jalvedex.base.EngineConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptUtilitiesTest {

    /**
     * The same seed is set before each of the two random draws. The bad substring call is followed
     * by $after, which shows the script went on.
     */
    private static final String SCRIPT = String.join("\n",
            "function start",
            " 81 5 2",
            " $r1 = 1 1000 2",
            " 81 5 2",
            " $r2 = 1 1000 2",
            " $chr = 3 65",
            " $hex = 4 255",
            " $range = 5 1 7 2",
            " $ms = 6",
            " $secs = 6 1000",
            " $sin = 8 30",
            " $cos = 9 60",
            " $atan2 = 431 1 1",
            " $asin = 432 100",
            " $parts = 26 \"a,b,c\" \",\"",
            " $joined = 27 \"-\" $parts",
            " $trim = 28 \" x y \\n\"",
            " $find = 29 \"banana\" \"an\"",
            " $repl = 31 \"a-b-c\" \"-\" \"+\"",
            " $packed = 32 \"bhis\" [1 513 -2 \"ok\"]",
            " $unpacked = 33 \"bhis\" $packed",
            " $dumped = 34 [1 \"two\" [3]]",
            " $loaded = 35 $dumped",
            " $sub = 36 \"hello\" 1 3",
            " $len = 37 \"h\u00e9llo\"",
            " $upper = 39 \"abc\"",
            " $md5 = 47 \"abc\"",
            " $enc = 478 \"secret\" \"key\"",
            " $dec = 479 $enc \"key\"",
            " $model = 271 10",
            " $url = 445",
            " $bad = 36 \"abc\" 9",
            " $after = 12 1",
            "end", "");

    @Test
    public void utilityBuiltInsGiveTheirResults() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: call start() -> null"));
            assertEquals(g.var("r1"), g.var("r2")); // the same seed gives the same number
            assertTrue((Integer) g.var("r1") >= 0 && (Integer) g.var("r1") < 1000);
            assertEquals("A", text(g.var("chr")));
            assertEquals("ff", text(g.var("hex")));
            // A range from 1 below 7 in steps of 2 gives 1, 3 and 5.
            assertEquals(Arrays.asList(1, 3, 5), g.var("range"));
            assertEquals((Integer) g.var("ms") / 1000, g.var("secs")); // the engine's clock, in seconds
            // Sin of 30 and cos of 60 both come back as 500, and atan2 of 1 and 1 comes back as
            // 45.
            assertEquals(500, g.var("sin"));
            assertEquals(500, g.var("cos"));
            assertEquals(45, g.var("atan2"));
            assertEquals(90, g.var("asin"));
            assertEquals("a-b-c", text(g.var("joined")));
            assertEquals("x y", text(g.var("trim")));
            assertEquals(1, g.var("find"));   // the first occurrence
            assertEquals("a+b+c", text(g.var("repl")));
            Vector<?> unpacked = (Vector<?>) g.var("unpacked");
            // Format "bhis" packs 1, 513, -2 and "ok". Unpacking must restore them, including 513,
            // which needs more than one byte, and the negative -2.
            assertEquals(Arrays.asList(1, 513, -2), unpacked.subList(0, 3));
            assertEquals("ok", text(unpacked.get(3)));
            // The dumped value is checked through the logged return of the load call.
            assertTrue(g.output().contains(" 35 -> [1 \"two\" [3]]"));
            assertEquals("el", text(g.var("sub")));
            // The length counts characters rather than bytes: "héllo" is 6 UTF-8 bytes but gives
            // 5.
            assertEquals(5, g.var("len"));
            assertEquals("ABC", text(g.var("upper")));
            // The well-known MD5 hex digest of "abc".
            assertEquals("900150983cd24fb0d6963f7d28e17f72", text(g.var("md5")));
            assertNotEquals("secret", text(g.var("enc")));
            // Encrypting with "key" must change the text, and decrypting with the same key must
            // restore it.
            assertEquals("secret", text(g.var("dec")));
            assertEquals(Build.MODEL, text(g.var("model")));
            assertEquals(EngineConfig.BASE_URL.toString(), text(g.var("url")));
            // a substring past the end gives null and the script goes on
            assertNull(g.var("bad"));
            assertEquals(1, g.var("after"));
            assertFalse(g.output().contains(" failed: "));
        }
    }

    private static String text(Object bytes) {
        // Throws ClassCastException when the value is not a byte array.
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }
}
