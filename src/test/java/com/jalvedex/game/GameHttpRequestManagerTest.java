package com.jalvedex.game;

import static com.jalvedex.game.GameHttpRequestManager.jsonDumps;
import static com.jalvedex.game.GameHttpRequestManager.jsonString2java;
import static com.jalvedex.game.GameHttpRequestManager.uri_decode;
import static com.jalvedex.game.GameHttpRequestManager.uri_encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHttpRequestManagerTest {

    /** The value under a key given as UTF-8 bytes, as the script's maps hold them. */
    private static Object get(Object map, String key) {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
            if (key.equals(new String((byte[]) e.getKey(), UTF_8)))
                return e.getValue();
        }
        throw new AssertionError("no key " + key);
    }

    @Test
    public void jsonBecomesScriptValues() {
        Object map = jsonString2java(" {\"s\":\"\u00e9\",\"n\":2.9,\"t\":true,\"f\":false,\"z\":null,\"a\":[1,{\"b\":[]}]} ");
        assertArrayEquals("\u00e9".getBytes(UTF_8), (byte[]) get(map, "s"));
        assertEquals(2, get(map, "n"));
        assertEquals(1, get(map, "t"));
        assertEquals(0, get(map, "f"));
        assertNull(get(map, "z"));
        Vector<?> a = (Vector<?>) get(map, "a");
        assertEquals(1, a.get(0));
        assertEquals(new Vector<Object>(), get(a.get(1), "b"));
    }

    @Test
    public void bareOrBrokenJsonText() {
        assertEquals(42, jsonString2java("42"));
        assertArrayEquals("x".getBytes(UTF_8), (byte[]) jsonString2java("\"x\""));
        assertNull(jsonString2java(""));
        assertNull(jsonString2java("{\"a\":"));
        assertNull(jsonString2java(null));
    }

    @Test
    public void scriptValuesBecomeJsonText() {
        Vector<Object> list = new Vector<Object>();
        list.add(1);
        list.add("v".getBytes(UTF_8));
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        map.put("k".getBytes(UTF_8), list);
        map.put("z", null);
        Vector<Object> outer = new Vector<Object>();
        outer.add(map);
        assertEquals("[{\"k\":[1,\"v\"],\"z\":null}]", jsonDumps(outer));
        assertEquals("\"say \\\"hi\\\"\"", jsonDumps("say \"hi\"".getBytes(UTF_8)));
        assertEquals("", jsonDumps(Double.NaN));
    }

    @Test
    public void mapsBecomeQueryStrings() {
        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        map.put("a".getBytes(UTF_8), 1);
        map.put("b", "x y&z".getBytes(UTF_8));
        map.put("c", null);
        assertEquals("a=1&b=x%20y%26z&c=null", uri_encode(map));
        assertNull(uri_encode(null));
        assertEquals("x y&z", uri_decode("x%20y%26z".getBytes(UTF_8)));
    }
}
