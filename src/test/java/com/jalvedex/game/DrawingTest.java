/*
 * Tests the script's drawing into buffers, views, text and images by reading pixels back from the
 * Bitmaps held in g.engine.buffers or returned into script variables. A pixel counts as painted
 * when its alpha is non-zero, and assertRgb expects a fully opaque colour. The first test builds
 * CNG data by hand from image-box.cng, so that the frame count and the alpha table length can be
 * chosen. Script colours are 24-bit: 16711680 is 0xff0000, 65280 is 0x00ff00, 255 is 0x0000ff and
 * 16776960 is 0xffff00.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script's drawing, text and images. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    static String script(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    static boolean painted(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) != 0;
    }

    static void assertRgb(int rgb, Bitmap b, int x, int y) {
        assertEquals("pixel " + x + "," + y, 0xff000000 | rgb, b.getPixel(x, y));
    }

    /** image-box.cng (a 6x6 frame of blue, colour 1) with that frame frames times and alpha bytes of its alpha table. */
    static byte[] cng(int frames, int alpha) throws Exception {
        byte[] box = Files.readAllBytes(Paths.get("stubs/host/files/image-box.cng"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The frame count is stored as one byte: 129 becomes 0x81, which is -127 as a signed Java
        // byte.
        out.write(new byte[] {'C', 'N', 0, (byte) frames, 8, 0, (byte) (30 + alpha), 1});
        out.write(box, 8, 18); // the palette chunk
        CRC32 crc = new CRC32();
        // The checksum covers the same 4 + alpha bytes that are written after the length, so it
        // changes with the alpha count.
        crc.update(box, 30, 4 + alpha);
        out.writeInt(alpha);
        out.write(box, 30, 4 + alpha);
        out.writeInt((int) crc.getValue());
        // Each of the two per-frame blocks is written once per frame, with all of the first blocks
        // before all of the second.
        for (int i = 0; i < frames; i++)
            out.write(box, 40, 8);
        for (int i = 0; i < frames; i++)
            out.write(box, 48, 26);
        return bytes.toByteArray();
    }

    @Test
    public void cngFramesPast127AndAnAlphaTableShorterThanThePaletteDraw() throws Exception {
        Bitmap b = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        // Frame 128 is the last of 129, past the 127 a signed byte holds; its centre pixel must be
        // the box's blue.
        new CNG4(cng(129, 2)).drawImage(128, 0, 0, 0, 0, new Canvas(b));
        assertRgb(0x0000ff, b, 3, 3);
        // cng(1, 1) gives a one-entry alpha table; this part passes when expandTrns and the draw
        // throw nothing.
        CNG4 expanded = new CNG4(cng(1, 1));
        expanded.expandTrns();
        expanded.drawImage(0, 0, 0, 0, 0, new Canvas(b)); // the palette still decodes
    }

    @Test
    public void drawsShapesIntoBuffersAndViews() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " setbuffer 0", " $b = addbuffer 60 60", " setbuffer $b",
                " gsetColor 16711680", " 56 0 0 10 10",
                " gsetColor 65280", " 50 0 15 59 15", " 52 20 0 10 10", " gfillTriangle 40 0 59 0 40 19",
                " gfillRoundRect 0 20 20 20 5 5", " gdrawRoundRect 25 20 20 20 5 5",
                " gfillArc 0 42 16 16 0 90", " gdrawArc 20 42 16 16 0 90",
                " 73 40 40", " 64 0 0 5 5", " gsetColor 255", " 56 0 0 20 20",
                " setbuffer 2", " 66 $b 100 100", " 80 0 0 50 50", " 56 0 0 200 200",
                " $root = 163", " $v = 165 $root 0 [0 0 30 30]", " 174 $v 32 @ondraw 5",
                " $bad = 174 'no view' 32 @ondraw", " print 'drawn'", "end",
                "function ondraw", " setbuffer 0", " gsetColor 16776960", " 56 0 0 30 30", "end"))) {
            assertTrue(g.await("pge: print drawn"));
            Bitmap b = g.engine.buffers.get(1);
            assertRgb(0xff0000, b, 5, 5);
            assertTrue(painted(b, 30, 14) && painted(b, 20, 5) && !painted(b, 25, 5));
            // The triangle (40,0), (59,0), (40,19) has its long side on x + y = 59: (43,3) sums to
            // 46 and lies inside, while (57,17) sums to 74 and stays empty.
            assertRgb(0x00ff00, b, 43, 3);
            assertTrue(!painted(b, 57, 17));
            assertRgb(0x00ff00, b, 10, 30);
            // The filled round rect loses its corner at (0,20) to the 5-pixel radius; the outlined
            // one paints its top edge at (35,20) but not its middle at (35,30).
            assertTrue(!painted(b, 0, 20) && painted(b, 35, 20) && !painted(b, 35, 30));
            assertRgb(0x00ff00, b, 13, 54);
            // Both arcs cover the lower right quarter. The filled one, centred at (8,50), paints
            // only between the arc and its chord x + y = 66: (13,54) sums to 67 and is painted,
            // (9,51) sums to 60 and is not. The outline, centred at (28,50), paints (33,55) near
            // its edge but not its centre.
            assertTrue(!painted(b, 9, 51) && painted(b, 33, 55) && !painted(b, 28, 50));
            assertRgb(0x0000ff, b, 42, 42);
            assertTrue(!painted(b, 50, 50));
            Bitmap screen = g.engine.buffers.get(2);
            // On the screen buffer, red at (105,105) is $b's pixel (5,5) moved by the 100 100
            // passed with $b, and blue stops before (60,60) although its fill is given 200 200.
            assertRgb(0x0000ff, screen, 10, 10);
            assertTrue(!painted(screen, 60, 60));
            assertRgb(0xff0000, screen, 105, 105);
            // $bad passes a string where a view goes; the call returns null and logs no failure.
            assertTrue(g.output().contains(" 174 -> null"));
            assertTrue(!g.output().contains("failed"));

            Bitmap view = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            ((View) g.var("v")).draw(new Canvas(view));
            // Drawing the view calls ondraw with the view, then 32 and 5 as the script gave them.
            assertTrue(g.output().contains("call ondraw(PView, 32, 5) -> null"));
            assertRgb(0xffff00, view, 15, 15);
        }
    }

    @Test
    public void drawsTextWithPaintAndVFont() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " request 'text-font.vf' 0 @loaded null",
                " $p = addbuffer 100 80", " $w = addbuffer 100 80", " $t = addbuffer 100 80",
                " setfont 'sans-serif bold' 20", " $h = 60", " gsetColor 255",
                " setbuffer $p", " drawstr 'Hi' 0 0 7 0 0 0",
                " setbuffer $w", " drawstr 'wrap wrap wrap wrap' 0 0 7 50 60 0",
                " setbuffer $t", " drawstr 'wrap wrap wrap wrap' 0 0 7 50 60 4",
                " $tex = text2tex 'Hi' null 20 0 0 0 0",
                " $vf = 194 24 1", " $root = 163", " $tv = 165 $root 3 [0 0 100 30]", " 173 $tv 1 $vf", " 172 $tv \"Hi\"",
                " $size = 173 $tv 1", " $none = 76 'missing.vf'", "end",
                "function loaded", " $f = 76 'text-font.vf'", " $c = 78 $f 255 16711680", " 79 $f $c",
                " 74 $f 'A' $c", " $d = addbuffer 20 20", " setbuffer $d", " setfont $f", " $fh = 60",
                " drawstr 'AA' 2 2 7 0 0 0", " setfont null", "end", "function snap", " $snap = 85 $tv 0", "end"))) {
            assertTrue(g.await("pge: call loaded("));
            int h = (Integer) g.var("h");
            // $h serves as the line height below, so the bold 20-point font must give 21 to 29
            // pixels.
            assertTrue("height " + h, h > 20 && h < 30);
            Bitmap plain = g.engine.buffers.get((Integer) g.var("p"));
            Bitmap wrapped = g.engine.buffers.get((Integer) g.var("w"));
            Bitmap truncated = g.engine.buffers.get((Integer) g.var("t"));
            boolean firstLine = false, secondLine = false, cut = false;
            for (int x = 0; x < 100; x++)
                for (int y = 0; y < 80; y++) {
                    firstLine |= y < h && painted(plain, x, y);
                    secondLine |= y > h + 2 && painted(wrapped, x, y);
                    // The plain "Hi" must paint within the first line. The wrapped text, limited
                    // to width 50, must reach a second line, and the same text with last argument
                    // 4 instead of 0 must paint nothing below the first line or at x 50 and
                    // beyond.
                    cut |= (y > h + 2 || x >= 50) && painted(truncated, x, y);
                }
            assertTrue(firstLine && secondLine && !cut);
            g.run(100);
            g.engine.call("snap", null);
            Bitmap snap = (Bitmap) g.var("snap"); // the text view's own text
            boolean text = false;
            for (int x = 0; x < snap.getWidth(); x++)
                for (int y = 0; y < snap.getHeight(); y++)
                    text |= painted(snap, x, y);
            assertTrue(text);
            Bitmap tex = (Bitmap) g.var("tex");
            assertTrue(tex.getWidth() > 10 && painted(tex, tex.getWidth() / 2, tex.getHeight() / 2));
            assertEquals(24f, ((TextView) g.var("tv")).getTextSize(), 0.01f);
            // $size, read back from $tv, is a ViewFont of size 24, the same size the TextView
            // reports.
            assertEquals(24, ((GameEngine.ViewFont) g.var("size")).size);
            assertEquals(null, g.var("none"));

            assertEquals(1, g.var("c"));
            // With the vector font set, $fh is 6, and the red "AA" drawn at (2,2) covers (3,3) and
            // (8,7) but not (11,4).
            assertEquals(6, g.var("fh"));
            Bitmap v = g.engine.buffers.get((Integer) g.var("d"));
            assertRgb(0xff0000, v, 3, 3);
            assertRgb(0xff0000, v, 8, 7);
            assertTrue(!painted(v, 11, 4));
            assertTrue(!g.output().contains("failed"));
        }
    }

    @Test
    public void loadsTransformsAndEncodesImages() throws Exception {
        // Each \\\" becomes \" in the script text, so the SVG's quotes stay escaped inside the
        // script's double-quoted string.
        String svg = "<svg xmlns=\\\"http://www.w3.org/2000/svg\\\" width=\\\"10\\\" height=\\\"8\\\">"
                + "<rect width=\\\"10\\\" height=\\\"8\\\" fill=\\\"#00ff00\\\"/></svg>";
        try (ScriptedGame g = ScriptedGame.start(script("function initialize",
                " request 'icon.png' 0 @gotpng null", "end",
                "function gotpng", " request 'image-box.cng' 0 @gotcng null", "end",
                "function gotcng", " $a = 85 \"icon.png\" 0", " $t = resname2tex 'icon.png' 2 0",
                " $d = drawable2tex 'icon'", " $n = newbitmap 1 1 \"ABCD\"",
                " $m = 227 [100 0 0 0 100 0 0 0 100]", " 231 $m 200 200", " 233 $m 5 7",
                " 226 $m", " $big = 85 \"icon.png\" 0", " 226 null",
                " $r = 227 100 0 0 0 100 0 0 0 100", " 230 $r 9000", " 232 $r 0 0", " 229 $r $m", " 228 $r",
                " $crop = resizebitmap $a 8 8 null", " $mask = maskBitmap $a [[0 0 4 1]]",
                " $alpha = convertalpha $mask",
                " $cf = 272 [0 0 0 0 25500 0 0 0 0 0 0 0 0 0 0 0 0 0 100 0]", " $red = resizebitmap $a 16 16 $cf",
                " $tile = 221 $a 0 1", " $grad = 222 0 16711680 255", " $col = 223 65280",
                " $c = 72 \"image-box.cng\" 0", " 74 $c 0 0",
                " setbuffer 0", " $b = addbuffer 20 20", " setbuffer $b", " 65 $c 0 0 2 2 7", " 65 $a 10 10 7",
                " $copy = 122 $b", " $png = 123 $a \"png\"",
                " $text = text2tex 'Quality, quality' null 20 0 0 0 0",
                " $hi = 123 $text \"jpg\" 95", " $lo = 123 $text \"jpg\" 5", " 124 $a",
                " $svg = 444 \"" + svg + "\"", " $bad = 85 \"missing.png\" 0", " print 'images'", "end"))) {
            assertTrue(g.await("pge: print images"));
            assertTrue(g.output(), !g.output().contains("failed"));
            Bitmap a = (Bitmap) g.var("a");
            assertRgb(0xd4a017, a, 8, 8);
            assertEquals(Bitmap.Config.RGB_565, ((Bitmap) g.var("t")).getConfig());
            Bitmap d = (Bitmap) g.var("d");
            assertRgb(0xc81e28, d, d.getWidth() / 2, d.getHeight() / 2);
            // newbitmap fills from the string "ABCD"; the alpha 0x44 is the code of D, its fourth
            // byte.
            assertEquals(0x44, Color.alpha(((Bitmap) g.var("n")).getPixel(0, 0)));
            assertEquals(32, ((Bitmap) g.var("big")).getWidth());
            float[] p = {1, 0};
            ((Matrix) g.var("r")).mapPoints(p);
            assertEquals(-3.5f, p[0], 0.001f);
            assertEquals(2f, p[1], 0.001f);
            assertEquals(8, ((Bitmap) g.var("crop")).getHeight());
            assertTrue(!painted((Bitmap) g.var("mask"), 3, 0));
            // Row 0 of the mask is transparent up to x 3 and keeps the icon's colour from x 4 on.
            assertRgb(0xd4a017, (Bitmap) g.var("mask"), 4, 0);
            assertEquals(0x0f, ((byte[]) g.var("alpha"))[0]);
            assertRgb(0xff0000, (Bitmap) g.var("red"), 3, 3);
            assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) g.var("tile")).getTileModeY());
            // Script colours gain full alpha: 16711680 becomes 0xffff0000 and 65280 becomes
            // 0xff00ff00.
            assertEquals(0xffff0000, ((GradientDrawable) g.var("grad")).getColors()[0]);
            assertEquals(0xff00ff00, ((ColorDrawable) g.var("col")).getColor());
            Bitmap b = g.engine.buffers.get((Integer) g.var("b"));
            assertRgb(0x0000ff, b, 4, 4);
            // (4,4) is the CNG box's blue and (12,12) the icon's colour; $copy must hold the same
            // blue.
            assertRgb(0xd4a017, b, 12, 12);
            assertRgb(0x0000ff, (Bitmap) g.var("copy"), 4, 4);
            assertEquals("\u0089PNG", new String((byte[]) g.var("png"), 0, 4, "ISO-8859-1"));
            // JPEG quality 95 must give more bytes than quality 5 for the same text image.
            assertTrue(((byte[]) g.var("hi")).length > ((byte[]) g.var("lo")).length);
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    shadowOf(g.activity.getContentResolver()).getInsertStatements().get(0).getUri());
            // The 10x8 SVG rect is green, so its pixel (5,4) is 0x00ff00.
            assertRgb(0x00ff00, (Bitmap) g.var("svg"), 5, 4);
            assertEquals(null, g.var("bad"));
        }
    }
}
