/*
 * Sends three requests from the script to the game server's social endpoints and checks the script
 * callbacks. The query and payment callbacks receive 1 and 2 in first position, a 1 and their
 * payload. They also store the reply, which this test turns back into JSON to confirm that the
 * server echoed the request. A query with a null api gets 3, a 0 and the server's "no api" error.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialQueryTest {
    /**
     * Each callback stores its third argument in a variable, then prints its other arguments so
     * that the test can await them.
     */
    private static final String SCRIPT = "function start\n"
            + " 361 \"get_info\" {\"a\" 1} @query \"q\"\n"
            + " 356 {\"item\" \"coins\"} @payment \"p\"\n"
            + " 361 null {\"a\" 1} @noapi \"n\"\n"
            + "end\n"
            + "function query\n $query = 12 $3\n print \"query\" $1 $2 $4\nend\n"
            + "function payment\n $payment = 12 $3\n print \"payment\" $1 $2 $4\nend\n"
            + "function noapi\n print \"noapi\" $1 $2 $3 $4\nend\n";

    @Test
    public void queriesReachTheSocialServerAndAnswerTheScript() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            assertTrue(g.await("pge: print \"query\" 1 1 \"q\""));
            assertTrue(g.await("pge: print \"payment\" 2 1 \"p\""));
            assertTrue(g.await("pge: print \"noapi\" 3 0 \"no api\" \"n\""));
            // The missing api is answered with status 200 and an error body, not with an HTTP
            // error.
            assertTrue(g.output().contains("server: GET /social/query -> 200 {\"status\":0,\"error\":\"no api\"}"));
            // Turns the script's stored value back into a JSONObject so the echoed fields can be
            // read.
            JSONObject query = (JSONObject) GameHttpRequestManager.java2jsonValue(g.var("query"));
            assertEquals(1, query.getJSONObject("echo").getInt("a"));
            assertEquals("get_info", query.getString("api"));
            JSONObject payment = (JSONObject) GameHttpRequestManager.java2jsonValue(g.var("payment"));
            assertEquals("coins", payment.getJSONObject("echo").getString("item"));
            // The payment request reaches the server with the api name "add_payment", which the
            // script never gave.
            assertEquals("add_payment", payment.getJSONObject("echo").getString("api"));
        }
    }
}
