/*
 * Runs one start script that works through the file functions step by step, then checks the
 * variable each step left behind. The first steps use names under the game's own data. Names given
 * with a trailing 0 read bundled game-resources files, which the byte comparisons with
 * src/main/assets bear out. Later steps depend on earlier ones, so the order of the script lines
 * matters.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script's file functions on the game's own data and on bundled game files. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {

    @Test
    public void ownDataAndBundledFiles() throws Exception {
        // The logo read straight from the source tree gives the expected bytes for every read of
        // the bundled file.
        byte[] logo = Files.readAllBytes(Paths.get("src/main/assets/game-resources/logo.png"));
        // copy.txt is moved to moved.txt before saves is listed, and notes.txt is only deleted
        // after moved.txt is read, so the listing and the read below depend on this order.
        try (ScriptedGame g = ScriptedGame.start("function start\n"
                + " $f = 151 \"notes.txt\"\n $w = 154 1 $f \"hello\"\n $size = 153 1 $f\n"
                + " $dir = 151 \"saves\"\n $mk = 154 6 $dir\n $mk2 = 154 6 $dir\n $isdir = 153 0 $dir\n"
                + " $c = 151 \"saves/copy.txt\"\n $cp = 154 5 $f $c\n $m = 151 \"saves/moved.txt\"\n"
                + " $mv = 154 4 $c $m\n $ls = 154 3 $dir\n $read = 154 0 $m\n $del = 154 2 $f\n $gone = 152 $f\n"
                + " $b = 151 \"game-resources/logo.png\" 0\n $be = 152 $b\n $bsize = 153 1 $b\n $bytes = 154 0 $b\n"
                + " $c2 = 151 \"saves/logo.png\"\n $cpb = 154 5 $b $c2\n $mvx = 154 4 $c2 $m\n $wb = 154 1 $b \"x\"\n"
                + " $has = existres \"logo.png\"\n $load = loadres \"../logo.png\"\n $key = fetch \"logo.png\" 0\n"
                + " $img = 160 \"logo.png\"\n $exp = 180 \"logo.png\"\n"
                + " $bdir = 151 \"game-resources\" 0\n $bls = 154 3 $bdir\n"
                + " $no = 151 \"nosuch.txt\"\n $ne = 152 $no\n $nr = 154 0 $no\n $nf = fetch \"nosuch.txt\" 1\n"
                + "end\n")) {
            assertTrue(g.await("pge: call start()"));
            assertEquals(1, g.var("w"));
            // "hello" is five bytes, so the size is 5.
            assertEquals(5, g.var("size"));
            assertEquals(1, g.var("mk"));
            // Creating the same directory a second time gives 0.
            assertEquals(0, g.var("mk2"));
            assertEquals(1, g.var("isdir"));
            assertEquals(1, g.var("cp"));
            assertEquals(1, g.var("mv"));
            // After the move only moved.txt is left in saves, so the listing has one entry.
            assertEquals(1, ((Vector<?>) g.var("ls")).size());
            assertEquals("hello", new String((byte[]) g.var("read"), "UTF-8"));
            assertEquals(1, g.var("del"));
            assertEquals(0, g.var("gone"));
            assertEquals(1, g.var("be"));
            assertEquals(logo.length, g.var("bsize"));
            assertArrayEquals(logo, (byte[]) g.var("bytes"));
            assertNotNull(((CacheFileDescriptor) g.var("b")).getFileDescriptor());
            CacheFileDescriptor listed = (CacheFileDescriptor) ((Vector<?>) g.var("bls")).get(0);
            assertArrayEquals(logo, IOUtils.dataFromStream(listed.openInput()));
            // Copying out of the bundled file gives 1. Moving the copy onto the existing moved.txt
            // gives 0, and writing to the bundled file gives 0.
            assertEquals(1, g.var("cpb"));
            assertEquals(0, g.var("mvx"));
            assertEquals(0, g.var("wb"));
            assertEquals(true, g.var("has"));
            assertArrayEquals(logo, (byte[]) g.var("load"));
            assertEquals("logo.png", new String((byte[]) g.var("key"), "UTF-8"));
            // The bundled logo decodes to a bitmap 8 pixels wide.
            assertEquals(8, ((Bitmap) g.var("img")).getWidth());
            assertEquals(0, g.var("exp"));
            // A missing file gives 0 for existence, null for a read and null for fetch.
            assertEquals(0, g.var("ne"));
            assertNull(g.var("nr"));
            assertNull(g.var("nf"));
            assertFalse(g.output().contains("failed"));
        }
    }
}
