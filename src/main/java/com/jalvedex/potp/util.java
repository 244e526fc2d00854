/*
 * Serializes a fixed set of value types (null, Integer, Long, String, String[], byte[], int[],
 * Vector, HashMap) into a compact tagged binary form and reads it back. Each value is written as
 * one tag byte, then little-endian lengths and data. Vector and HashMap recurse through dumps and
 * loads for each element, key and value. dumplen predicts exactly how many bytes
 * dumps(OutputStream, Object) will write, so the two must change together, and
 * loads(ByteArrayInputStream) must read each tag with the same layout. A sleep helper that
 * swallows interruption sits alongside.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class util {

	/**
	 * Returns the number of bytes that dumps writes for an object.
	 * 
	 * @param o
	 *            object to be measured
	 */
    public static final int dumplen(Object o) {
        /*
         * int[]{data1,data2,...} 0x9,length1,length2,data1,data2,...
         * null: 0x0 vector{data1,data2,...} 0x04|0x05,length,dump(data1),dump(data2),...
         * byte[]{data...} 0x06|0x07|0x08,length(1,2,4 byte),data...
         * String[]:0x0b,length,(length,chars) per string
         */
        if (o == null)
            return 1;
        else if (o instanceof Integer) {
            // Sizes the smallest Integer form, a tag plus 1, 2 or 4 bytes. For example, 100 takes
            // 2 bytes, 300 takes 3 and 70000 takes 5.
            int i = ((Integer) o).intValue();
            if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE)
                return 2;
            else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE)
                return 3;
            else
                return 5;
        } else if (o instanceof Vector<?>) {
            // The Vector header is a tag plus a one-byte count for up to 255 elements, otherwise a
            // tag plus two count bytes. Each element then adds its own recursive length.
            int len = 3;
            if (((Vector<?>) o).size() <= 0xff)
                len = 2;
            for (int i = 0; i < ((Vector<?>) o).size(); i++) {
                len += dumplen(((Vector<?>) o).elementAt(i));
            }
            return len;
        } else if (o instanceof byte[]) {
            // The byte[] header is a tag plus 1, 2 or 4 length bytes, depending on size. For
            // example, a 300-byte array costs 3 + 300 = 303 bytes.
            int len = 5;
            if (((byte[]) o).length <= 0xff)
                len = 2;
            else if (((byte[]) o).length <= 65535)
                len = 3;
            return len + ((byte[]) o).length;
        } else if (o instanceof int[])
            return ((int[]) o).length * 4 + 3;
        else if (o instanceof String)
            return ((String) o).length() * 2 + 3;
        else if (o instanceof String[]) {
            // The String[] header is a tag plus two count bytes. Each string adds two length bytes
            // and two bytes per char, and a null element still costs its two zero length bytes.
            int len = 3;
            for (int i = 0; i < ((String[]) o).length; i++) {
                String s = ((String[]) o)[i];
                if (s != null)
                    len += s.length() * 2 + 2;
                else
                    len += 2;
            }
            return len;
        } else if (o instanceof Long)
            return 9;
        else if (o instanceof HashMap<?, ?>) {
            // Sized like Vector, but each entry adds the recursive lengths of both its key and its
            // value.
            int len = 3;
            if (((HashMap<?, ?>) o).size() <= 0xff)
                len = 2;
            Set<?> keys = ((HashMap<?, ?>) o).keySet();
            Iterator<?> it = keys.iterator();
            while (it.hasNext()) {
                Object key = it.next();
                len += dumplen(key) + dumplen(((HashMap<?, ?>) o).get(key));
            }
            return len;
        } else
            return 0;
    }

    /**
     * Writes o to os in the tagged form, recursing into containers. An object of any type not
     * listed below produces no bytes at all, which matches dumplen returning 0. Every multi-byte
     * number and length is written low byte first.
     */
    public static final void dumps(OutputStream os, Object o) throws IOException {
        /*
         * int[]{data1,data2,...} 0x9,length1,length2,data1,data2,...
         * null: 0x0 vector{data1,data2,...} 0x04|0x05,length,dump(data1),dump(data2),...
         * byte[]{data...} 0x06|0x07|0x08,length(1,2,4 byte),data...
         * String[]:0x0b,length,(length,chars) per string
         */
        if (o == null)
            os.write(0);
        else if (o instanceof Integer) {
            int i = ((Integer) o).intValue();
            // For example, 300 is outside the byte range but inside the short range, so it is
            // written as 0x02, 0x2C, 0x01.
            if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE) {
                os.write(0x01);
                os.write(i & 0xff);
            } else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE) {
                os.write(0x02);
                os.write(i & 0xff);
                os.write((i >> 8) & 0xff);
            } else {
                os.write(0x03);
                os.write(i & 0xff);
                os.write((i >> 8) & 0xff);
                os.write((i >> 16) & 0xff);
                os.write((i >> 24) & 0xff);
            }
        } else if (o instanceof Vector<?>) {
            // Counts above 255 switch to tag 0x5 with a 16-bit count. Elements follow in index
            // order, each dumped recursively.
            if (((Vector<?>) o).size() <= 0xff) {
                os.write(0x4);
                os.write(((Vector<?>) o).size());
            } else {
                os.write(0x5);
                os.write(((Vector<?>) o).size() & 0xff);
                os.write((((Vector<?>) o).size() >> 8) & 0xff);
            }
            for (int i = 0; i < ((Vector<?>) o).size(); i++)
                dumps(os, ((Vector<?>) o).elementAt(i));
        } else if (o instanceof byte[]) {
            // Tags 0x6, 0x7 and 0x8 carry 1, 2 and 4 length bytes respectively, followed by the
            // raw array.
            if (((byte[]) o).length <= 0xff) {
                os.write(0x6);
                os.write(((byte[]) o).length);
            } else if (((byte[]) o).length <= 65535) {
                os.write(0x7);
                os.write(((byte[]) o).length & 0xff);
                os.write((((byte[]) o).length >> 8) & 0xff);
            } else {
                os.write(0x8);
                os.write(((byte[]) o).length & 0xff);
                os.write((((byte[]) o).length >> 8) & 0xff);
                os.write((((byte[]) o).length >> 16) & 0xff);
                os.write((((byte[]) o).length >> 24) & 0xff);
            }
            os.write((byte[]) o);
        } else if (o instanceof int[]) {
  
            // An int[] always uses a two-byte count and four bytes per element.
            // OutputStream.write(int) keeps only the low 8 bits, so the shifts alone pick each
            // byte without masking.
            os.write(0x9);
            os.write(((int[]) o).length & 0xff);
            os.write((((int[]) o).length >> 8) & 0xff);
            for (int i = 0; i < ((int[]) o).length; i++) {
                os.write(((int[]) o)[i]);
                os.write(((int[]) o)[i] >> 8);
                os.write(((int[]) o)[i] >> 16);
                os.write(((int[]) o)[i] >> 24);
            }
        } else if (o instanceof String) {
        	
            // Each char is written as two bytes, low then high (a UTF-16 code unit), not as UTF-8.
            os.write(0x0a);
            os.write(((String) o).length() & 0xff);
            os.write((((String) o).length() >> 8) & 0xff);
            for (int i = 0; i < ((String) o).length(); i++) {
                os.write(((String) o).charAt(i));
                os.write(((String) o).charAt(i) >> 8);
            }
        } else if (o instanceof String[]) {
            os.write(0xb);
            os.write(((String[]) o).length & 0xff);
            os.write((((String[]) o).length >> 8) & 0xff);
            for (int i = 0; i < ((String[]) o).length; i++) {
                String s = ((String[]) o)[i];
                // A null element is written as length zero, so loads reads it back as an empty
                // string rather than null.
                if (s != null) {
                    os.write(s.length() & 0xff);
                    os.write((s.length() >> 8) & 0xff);
                    for (int j = 0; j < s.length(); j++) {
                        os.write(s.charAt(j));
                        os.write(s.charAt(j) >> 8);
                    }
                } else {
                    os.write(0);
                    os.write(0);
                }
            }
        } else if (o instanceof Long) {
            // A Long is always a fixed 8 bytes after tag 0x0c, low byte first.
            long l = ((Long) o).longValue();
            os.write(0x0c);
            os.write((int) (l & 0xff));
            os.write((int) ((l >> 8) & 0xff));
            os.write((int) ((l >> 16) & 0xff));
            os.write((int) ((l >> 24) & 0xff));
            os.write((int) ((l >> 32) & 0xff));
            os.write((int) ((l >> 40) & 0xff));
            os.write((int) ((l >> 48) & 0xff));
            os.write((int) ((l >> 56) & 0xff));
        } else if (o instanceof HashMap<?, ?>) {
            // Tags 0x0d and 0x0e mirror the Vector count rule. Entries are written as key then
            // value, in whatever order the key set iterator yields.
            if (((HashMap<?, ?>) o).size() <= 0xff) {
                os.write(0x0d);
                os.write(((HashMap<?, ?>) o).size());
            } else {
                os.write(0x0e);
                os.write(((HashMap<?, ?>) o).size() & 0xff);
                os.write((((HashMap<?, ?>) o).size() >> 8) & 0xff);
            }
            Set<?> keys = ((HashMap<?, ?>) o).keySet();
            Iterator<?> it;
            for (it = keys.iterator(); it.hasNext();) {
                Object key = it.next();
                dumps(os, key);
                dumps(os, ((HashMap<?, ?>) o).get(key));
            }
        }
    }

    /**
     * Serializes into memory. An IOException is only logged, and whatever bytes were written up to
     * that point are returned.
     */
    public static final byte[] dumps(Object o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
			dumps(baos, o);
			baos.close();
		} catch (IOException e) {
			LogUtils.w("failed to dumps object %s", o);
		}
        return baos.toByteArray();
    }

    /**
     * Decodes only the first value in b; any bytes after that value are ignored.
     */
    public static final Object loads(byte[] b) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        Object res = loads(bais);
        try {
            bais.close();
        } catch (IOException ex) {
            LogUtils.w("Failed to loads : %s", b);
        }
        return res;
    }

    /**
     * Reads one tag byte and dispatches on it. At end of stream read() yields -1, which, like any
     * unknown tag, matches no case, so the method returns null.
     */
    public static final Object loads(ByteArrayInputStream bais) {
        int id = bais.read();
        Object res = null;
        int len = 0;
        switch (id) {
            case 0:  //null
                res = null;
                break;
            case 1:
                // Casting through byte restores the sign, so a stored 0xFE becomes -2.
                res = new Integer((byte) bais.read());
                break;
            case 2:
                int int2 = bais.read();
                int2 |= bais.read() << 8;
                // The short cast restores the sign of the 16-bit value. For example, bytes 0x2C,
                // 0x01 give 300.
                res = new Integer((short) int2);
                break;
            case 3:
                int int4 = bais.read();
                int4 |= bais.read() << 8;
                int4 |= bais.read() << 16;
                int4 |= bais.read() << 24;
                // Four bytes fill the whole int, so the sign comes from the high byte directly.
                res = new Integer(int4);
                break;
            case 4:
            case 5:
                len = bais.read();
                if (id == 5)
                    len |= bais.read() << 8;
                // Capacity is preset to the count, and each element is decoded recursively in
                // order.
                res = new Vector<Object>(len);
                for (int i = 0; i < len; i++) {
                    ((Vector<Object>) res).addElement(loads(bais));
                }
                break;
            case 6:
            case 7:
            case 8:
                len = bais.read();
                if (id == 7) {
                    len |= bais.read() << 8;
                } else if (id == 8) {
                    len |= bais.read() << 8;
                    len |= bais.read() << 16;
                    len |= bais.read() << 24;
                }
                // The declared length must be non-negative and no larger than the unread bytes,
                // otherwise res stays null. With tag 8, a high length byte of 0x80 or more makes
                // len negative.
                if (len < 0 || len > bais.available())
                    break;
                res = new byte[len];
                try {
                    bais.read((byte[]) res);
                } catch (IOException e) {}
                
                break;
            case 9:
                len = bais.read();
                len |= bais.read() << 8;
                // Reads a two-byte count, then rebuilds each int from four bytes, low byte first.
                res = new int[len];
                for (int i = 0; i < len; i++) {
                    ((int[]) res)[i] = bais.read();
                    ((int[]) res)[i] |= bais.read() << 8;
                    ((int[]) res)[i] |= bais.read() << 16;
                    ((int[]) res)[i] |= bais.read() << 24;
                }
                break;
            case 10:
                len = bais.read();
                len |= bais.read() << 8;
                // Rebuilds each char from two bytes, low then high, matching dumps.
                StringBuilder chars = new StringBuilder(len);
                for (int i = 0; i < len; i ++) {
                    char c = (char) bais.read();
                    c |= bais.read() << 8;
                    chars.append(c);
                }
                res = chars.toString();
                break;
            case 11:
                len = bais.read();
                len |= bais.read() << 8;
                int len2 = 0;
                // Every element becomes a String, so a zero length yields "" and never null.
                res = new String[len];
                for (int i = 0; i < len; i++) {
                    StringBuilder sb = new StringBuilder();
                    len2 = bais.read();
                    len2 |= bais.read() << 8;
                    for (int j = 0; j < len2; j++) {
                        char c = (char) bais.read();
                        c |= bais.read() << 8;
                        sb.append(c);
                    }
                    ((String[]) res)[i] = sb.toString();
                }
                break;
            case 12:
                // Each byte is widened to long before shifting, so shifts of 32 and more do not
                // wrap as they would in int arithmetic.
                long long8 = bais.read();
                long8 |= ((long) bais.read()) << 8;
                long8 |= ((long) bais.read()) << 16;
                long8 |= ((long) bais.read()) << 24;
                long8 |= ((long) bais.read()) << 32;
                long8 |= ((long) bais.read()) << 40;
                long8 |= ((long) bais.read()) << 48;
                long8 |= ((long) bais.read()) << 56;
                res = new Long(long8);
                break;
            case 13:
            case 14:
                len = bais.read();
                if (id == 14)
                    len |= bais.read() << 8;
                // If a key repeats in the stream, its later value overwrites the earlier one.
                res = new HashMap<Object, Object>(len);
                for (int i = 0; i < len; i++) {
                    Object key = loads(bais);
                    Object value = loads(bais);
                    ((HashMap<Object, Object>) res).put(key, value);
                }
                break;
        }
        return res;
    }
	/**
	 * Sleeps for time milliseconds. An interrupt is only logged and the method returns early,
	 * leaving the thread's interrupt status cleared.
	 */
	public static void safeSleep(long time) {
		try {
			Thread.sleep(time);
		}
		catch (InterruptedException ex) {
			LogUtils.i("Failed to sleep:" + ex);
		}
	}
}
