/*
 * The start script first encodes and decodes text, turns a script map into JSON text and parses
 * JSON text back into a map. It then starts several requests against the test server, and one of
 * them is cancelled right away. The callbacks done and json print their arguments and keep the
 * body. The answers come back asynchronously, so each one is awaited by its printed line and not
 * by its order.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String SCRIPT = "function start\n"
            + " $e = 349 \"a b&c=d\"\n $d = 350 $e\n"
            + " $j = 354 {\"k\" [1 2 \"x\"]}\n $p = 355 \"{\\\"k\\\":[1,2],\\\"b\\\":true}\"\n $bad = 355 \"{\\\"k\\\":\"\n"
            + " $c = 351 \"icon.png\" @done null 0 \"cancelled\"\n 353 $c\n"
            + " 351 \"icon.png\" @done null 0 \"get\"\n"
            + " 351 \"echo\" @done {\"name\" \"slots\" \"bet\" \"10\"} 0 \"fields\"\n"
            + " 351 \"upload\" @done \"raw-bytes\" 0 \"bytes\"\n"
            + " 352 \"request.json\" @json \"json\"\n"
            + " 351 \"missing.png\" @done null 0 \"missing\"\n"
            + "end\n"
            + "function done\n print \"done\" $1 $2 $4\n $got = 12 $3\nend\n"
            + "function json\n $json = 12 $3\n print \"json\" $1 $2 $4\nend\n";

    @Test
    public void scriptRequestsReachTheServerAndCallBack() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: call start() -> null"));
            // The space, the "&" and the "=" are percent-encoded, and decoding gives the original
            // text back.
            assertEquals("a%20b%26c%3Dd", new String((byte[]) g.var("e"), "UTF-8"));
            assertEquals("a b&c=d", new String((byte[]) g.var("d"), "UTF-8"));
            assertEquals("{\"k\":[1,2,\"x\"]}", new String((byte[]) g.var("j"), "UTF-8"));
            // JSON true reaches the script as 1.
            assertEquals(1, json(g.var("p")).getInt("b"));
            assertEquals(2, json(g.var("p")).getJSONArray("k").getInt(1));
            // The broken JSON text leaves $bad null.
            assertNull(g.var("bad")); // broken JSON text gives null
            assertTrue(g.await("pge: print \"json\" 5 1 \"json\""));
            assertEquals("slots", json(g.var("json")).getString("name"));
            assertTrue(g.await("pge: print \"done\" 2 1 \"get\""));
            assertTrue(g.await("pge: print \"done\" 6 0 \"missing\""));
            // The missing file gets a 404 from the server, and the callback receives 6 and 0.
            assertTrue(g.output().contains("server: GET /game/missing.png -> 404"));
            // The echo call returns the posted fields as a JSON body.
            assertTrue(g.await("call done(3, 1, \"{\"bet\":\"10\",\"name\":\"slots\"}\", \"fields\") -> null"));
            assertTrue(g.await("call done(4, 1, \"{\"data\":9}\", \"bytes\") -> null"));
            // The cancelled request's tag has still not printed after 300 ms more.
            g.run(300);
            assertFalse(g.output().contains("\"cancelled\""));
        }
    }

    /**
     * Turns a script map into a JSONObject through GameHttpRequestManager.java2jsonValue, so
     * fields can be read by name. The cast fails if the value is not an object.
     */
    private static JSONObject json(Object scriptMap) {
        return (JSONObject) GameHttpRequestManager.java2jsonValue(scriptMap);
    }
}
