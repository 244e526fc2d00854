/*
 * Static helpers: a table-driven CRC-32 that returns the checksum as four big-endian bytes,
 * resizing of int and byte arrays by copying, big-endian int read and write on byte arrays, URL
 * building against a base URL and comparison, a network check, and query-string assembly. The CRC
 * lookup table is shared static state, filled by update_crc on its first call and reused by later
 * crc32 calls.
 */
package com.jalvedex.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class GameUtils {
	/**
	 * 256-entry lookup table, null until the first update_crc call; entry n holds the remainder
	 * for byte value n under the reflected polynomial 0xEDB88320.
	 */
	private static long[] crc_table;
	
	private final static void make_crc_table()
	{
		crc_table = new long[256];
		int n;
		long c, k;
		// For each byte value, eight shift steps XOR in the polynomial whenever the bit shifted
		// out is 1.
		for (n=0; n<256; n++) {
			c = n;
			for (k=0; k<8; k++) {
				if ((c&1) != 0)
					c = 0xedb88320L ^ (c >> 1);
				else
					c = c >> 1;
			}
			crc_table[n] = c;
		}
	}
	
	private static long update_crc(long crc, byte[] buf, int offset, int len) {
		long c = crc;
		int n;
		
		// The table is built on first use rather than at class load.
		if (crc_table == null)
			make_crc_table();
		
		for (n = offset; n < offset + len; n++)
		{
			// buf[n] is sign-extended to long, but & 0xff keeps only the low byte of c ^ buf[n],
			// so the index stays in 0..255.
			c = crc_table[(int)((c ^ buf[n]) & 0xff)] ^ (c >> 8);
		}
		return c;
	}
	
	public static final byte[] crc32(byte[] data, int offset, int length) {
		// Preset and final XOR with 0xFFFFFFFF. For a zero-length range update_crc returns
		// 0xFFFFFFFF unchanged, the XOR gives 0, and the result is four zero bytes.
		long x = update_crc(0xFFFFFFFFL, data, offset, length) ^ 0xFFFFFFFFL;
		byte[] r = new byte[4];
		for (int i=0; i<4; i++)
			r[i] = (byte)((x >> ((3 - i) << 3)) & 0xFF);
		return r;
	}
	
	/**
	 * Copies min(size, old length) elements, so growing pads with zeros and shrinking truncates;
	 * resize({1,2,3}, 5) gives {1,2,3,0,0}.
	 */
	public static final int[] resize(int[] array, int size) {
		int[] newArray = new int[size];
		System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
		return newArray;
	}
	
	public static final byte[] resize(byte[] array, int size) {
		byte[] newArray = new byte[size];
		System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
		return newArray;
	}
	
	public static final int readInt(byte[] data, int offset) {
		// Big-endian; each mask drops the sign extension of its byte, so bytes FF 00 00 01 give
		// 0xFF000001.
		return ((data[offset] << 24) & 0xFF000000) | ((data[offset+1] << 16) & 0x00FF0000)
		| ((data[offset+2] << 8) & 0x0000FF00) | (data[offset+3] & 0x000000FF);
	}
	
	/**
	 * Inverse of readInt: most significant byte at offset.
	 */
	public static final void writeInt(int v, byte[] dst, int offset) {
	    dst[offset]   = (byte)((v>>24) & 0x00FF);
	    dst[offset+1] = (byte)((v>>16) & 0x00FF);
	    dst[offset+2] = (byte)((v>>8) & 0x00FF);
	    dst[offset+3] = (byte)(v & 0x00FF);
	}

	public static URL url(String spec) {
		// Relative specs resolve against EngineConfig.BASE_URL; when that is null, url(spec, null)
		// treats spec as absolute.
		return url(spec, EngineConfig.BASE_URL);
	}

	public static URL url(String spec, URL context) {
		try {
			// A malformed spec prints the stack trace and the method returns null, so callers must
			// handle null.
			return context == null ? new URL(spec) : new URL(context, spec);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean urlEquals(URL u1, URL u2) {
		if (u1 == u2) return true;
		if (u1 == null || u2 == null) return false;
		// Compares string forms rather than calling URL.equals, which can perform host name
		// lookups.
		return u1.toString().equals(u2.toString());
	}
    
	public static boolean isNetworkAvailable(final Context context) {
        // A null context or missing service reports no network, but an exception during the check
        // is logged and reported as connected.
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return  ((netInfo != null) && (netInfo.isConnected()));
        } catch (Exception e) {
            LogUtils.w("Failed to check network status: " + e);
            return true;
        }
    }
	
	/**
	 * Appends '&' when base already has a '?', else '?'. Keys are appended raw; values are
	 * Uri.encode'd and null becomes empty. The counter i suppresses a trailing '&'. Example: base
	 * "a?x=1" with {k: "v w"} gives "a?x=1&k=v%20w".
	 */
	public static String compositeUrl(String base, Map<String, Object> params) {
	    StringBuilder sb = LangUtils.acquireStringBuilder(base.length());
	    sb.append(base);
	    if (params != null && !params.isEmpty()) {
	        if (!base.contains("?")) {
	            sb.append('?');
	        }
	        else {
                sb.append('&');
	        }
	        Set<Map.Entry<String, Object>> entries = params.entrySet();
	        int i = 0;
	        for (Map.Entry<String, Object> entry: entries) {
	            i++;
	            sb.append(entry.getKey());
	            sb.append('=');
	            sb.append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
	            if (i < entries.size())
	                sb.append('&');
	        }
	    }
	    // The builder came from LangUtils and is handed back here; the string returned is whatever
	    // releaseStringBuilder gives.
	    return LangUtils.releaseStringBuilder(sb);
	}
}
