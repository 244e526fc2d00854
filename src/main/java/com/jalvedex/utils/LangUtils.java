package com.jalvedex.utils;

import com.jalvedex.potp.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Static helpers for strings, script values, JSON and shared buffers. Strings cross into the
 * script engine as UTF-8 byte arrays. Safe to call from any thread.
 */
public class LangUtils {
    private static final BytesPool bytesPool = new BytesPool();
    private static final FormatterPool formatterPool = new FormatterPool();
    private static final LinkedList<StringBuilder> builders = new LinkedList<StringBuilder>();

    /**
     * byte[] is decoded as UTF-8, any other value gives its toString(), null gives null.
     */
    public static String utf8_decode(Object o) {
        if (o == null)
            return null;
        if (o instanceof byte[])
            return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    public static byte[] utf8_encode(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String utf8String(byte[] b, String dflt) {
        return b == null ? dflt : new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String objectToString(Object o) {
        return utf8_decode(o);
    }

    /**
     * Numbers give their int value; anything else is read as decimal text, 0 if it is not.
     */
    public static int intValue(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        return intValue(utf8_decode(o), 0);
    }

    public static int intValue(String s, int dflt) {
        if (s == null)
            return dflt;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * A bad pattern returns fmt unchanged; with no arguments fmt is returned as is.
     */
    public static String format(String fmt, Object... args) {
        if (args.length == 0)
            return fmt;
        FormatterWrapper f = formatterPool.acquire();
        try {
            return f.format(fmt, args);
        } finally {
            formatterPool.release(f);
        }
    }

    public static String toString(Object[] a) {
        return Arrays.toString(a);
    }

    public static String toString(JSONObject o, String dflt) {
        return o == null ? dflt : o.toString();
    }

    /**
     * Returns null when s is null or not a JSON object.
     */
    public static JSONObject parseJsonObject(String s) {
        if (s == null)
            return null;
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static int getJsonInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    /**
     * A null json (a body that did not parse) gives dflt.
     */
    public static int getJsonInt(JSONObject json, String key, int dflt) {
        return json == null ? dflt : json.optInt(key, dflt);
    }

    /**
     * A null json or a missing key gives null.
     */
    public static String getJsonString(JSONObject json, String key) {
        return json == null ? null : json.optString(key, null);
    }

    /**
     * The array may be shorter than size when the pool hands back an old one (see BytesPool).
     */
    public static byte[] acquireBytes(int size) {
        return bytesPool.acquire(size);
    }

    public static void releaseBytes(byte[] b) {
        bytesPool.release(b);
    }

    public static StringBuilder acquireStringBuilder(int capacity) {
        synchronized (builders) {
            if (!builders.isEmpty()) {
                StringBuilder sb = builders.removeFirst();
                sb.ensureCapacity(capacity);
                return sb;
            }
        }
        return new StringBuilder(capacity);
    }

    /**
     * Returns the builder's text and takes the builder back; it must not be used afterwards.
     */
    public static String releaseStringBuilder(StringBuilder sb) {
        String s = sb.toString();
        sb.setLength(0);
        synchronized (builders) {
            builders.addLast(sb);
        }
        return s;
    }

    /**
     * Removes the entries whose reference has been cleared.
     */
    public static void clearReferences(Map<?, ? extends Reference<?>> m) {
        Iterator<? extends Reference<?>> it = m.values().iterator();
        while (it.hasNext()) {
            if (it.next().get() == null)
                it.remove();
        }
    }

    public static byte[] dumps(Object o) {
        return util.dumps(o);
    }

    public static Object loads(byte[] b) {
        return util.loads(b);
    }

    /**
     * Reads one value and leaves the rest of the stream unread; the stream must be a
     * ByteArrayInputStream.
     */
    public static Object loads(InputStream in) {
        return util.loads((ByteArrayInputStream) in);
    }

    public static boolean existClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Creates className through its no-argument constructor, or baseClassName if that fails;
     * null if both fail.
     */
    public static Object newSubClassInstance(String className, String baseClassName) {
        for (String name : new String[]{className, baseClassName}) {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to create %s", name);
            }
        }
        return null;
    }
}
