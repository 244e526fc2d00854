/*
 * Checks util's binary encoding of POTP values. For each value, dumps must write exactly dumplen
 * bytes, its first byte must be the expected type tag, and loads must give the value back. The
 * cases sit on each size boundary, so a value one step past a boundary must switch to the wider
 * tag.
 */
package com.jalvedex.potp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

public class PotpWireFormatTest {

    /** Dumps o, checks that dumplen agrees and the type tag, and loads it back. */
    private static Object roundTrip(Object o, int tag) {
        byte[] b = util.dumps(o);
        assertEquals(util.dumplen(o), b.length);
        assertEquals(tag, b[0] & 0xff);
        return util.loads(b);
    }

    @Test
    public void integersTakeTheSmallestOfThreeSizesAndKeepTheirSign() {
        // Signed ranges decide the tag: -128 still fits one byte (tag 1), but 128 does not and
        // takes two (tag 2); -32768 is the last two-byte value, and 32768 takes four (tag 3); a
        // long gets tag 12 and null gets tag 0.
        assertEquals(-128, roundTrip(-128, 1));
        assertEquals(128, roundTrip(128, 2));
        assertEquals(-32768, roundTrip(-32768, 2));
        assertEquals(32768, roundTrip(32768, 3));
        assertEquals(Integer.MIN_VALUE, roundTrip(Integer.MIN_VALUE, 3));
        assertEquals(-123456789012L, roundTrip(-123456789012L, 12));
        assertNull(roundTrip(null, 0));
    }

    @Test
    public void byteArraysTakeOneTwoOrFourLengthBytes() {
        // Each pair is a length and its expected tag: a length up to 255 fits one length byte, up
        // to 65535 two, and 65536 needs four.
        int[][] sizes = {{255, 6}, {256, 7}, {65535, 7}, {65536, 8}};
        for (int[] size : sizes) {
            byte[] data = new byte[size[0]];
            Arrays.fill(data, (byte) 0xa5);
            data[0] = 1;
            assertArrayEquals(data, (byte[]) roundTrip(data, size[1]));
        }
    }

    @Test
    public void aByteArrayLongerThanTheBytesLeftLoadsAsNull() {
        byte[] b = util.dumps(new byte[10]);
        // Dropping the last byte leaves 9 data bytes after a length of 10; loads gives null rather
        // than throwing.
        assertNull(util.loads(Arrays.copyOf(b, b.length - 1)));
    }

    @Test
    public void intArraysAndStringsKeepEveryBitOfEachElement() {
        // -1 sets every bit, MIN_VALUE only the sign bit, and 0x12345678 has four distinct bytes,
        // so a lost bit or a swapped byte order shows.
        int[] ints = {0, -1, 0x12345678, Integer.MIN_VALUE};
        assertArrayEquals(ints, (int[]) roundTrip(ints, 9));
        assertEquals("A\u00e9\u4e2d", roundTrip("A\u00e9\u4e2d", 10));
        // a null element of a String[] comes back empty
        assertArrayEquals(new String[] {"ab", "", "\u4e2d"}, (String[]) roundTrip(new String[] {"ab", null, "\u4e2d"}, 11));
    }

    @Test
    public void vectorsAndMapsOfMoreThan255EntriesTakeTwoCountBytes() {
        Vector<Object> small = new Vector<Object>();
        Vector<Object> big = new Vector<Object>();
        HashMap<Object, Object> bigMap = new HashMap<Object, Object>();
        for (int i = 0; i < 256; i++) {
            big.add(i);
            bigMap.put(i, "v" + i);
        }
        HashMap<Object, Object> nested = new HashMap<Object, Object>();
        nested.put("list", big);
        nested.put(7, null);
        small.add(nested);
        small.add(5L);
        assertEquals(big, roundTrip(big, 5));
        assertEquals(bigMap, roundTrip(bigMap, 14));
        assertEquals(small, roundTrip(small, 4));
        assertEquals(nested, roundTrip(nested, 13));
    }
}
