/*
 * Robolectric tests for in-app purchases made from a script. SCRIPT's functions perform the
 * billing calls, and the tests run each one by name through g.engine.call. With the default
 * client, connecting fails and the failures can be counted in the log. paid() puts a
 * FakeBillingClient into PPYBilling's private field instead, so purchases go on to be verified,
 * consumed, kept or refused. The results are read from the game's output trace and from
 * PPYDataStoreHelper.
 */
package com.jalvedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.PPYDataStoreHelper;
import com.jalvedex.game.ScriptedGame;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String COINS = "com.evtatra.slots.coins.299";
    /**
     * The functions transactionFinished, transactionFailed and oncmd are empty, so the tests see
     * their calls only as "call ..." lines in the output.
     */
    private static final String SCRIPT = "function init\n 481\nend\n"
            + "function support\n $a = 103\n $b = 104\nend\n"
            + "function buy\n 105 \"" + COINS + "\"\nend\n"
            + "function buy2\n 357 \"" + COINS + "\" \"extra\"\n print 'after'\nend\n"
            + "function transactionFinished\nend\nfunction transactionFailed\nend\nfunction oncmd\nend\n";

    /** Hands billing the test's paid client through its own field; its connection retry takes it up. */
    private static FakeBillingClient paid(ScriptedGame g, PPYBilling billing) throws Exception {
        FakeBillingClient fake = new FakeBillingClient(billing, COINS);
        Field f = PPYBilling.class.getDeclaredField("billingClient");
        f.setAccessible(true);
        f.set(billing, fake);
        // Runs the game in 20 ms steps, at most 250 of them (5 s), until billing reports that it
        // is supported; the extra 100 ms lets the answers it has posted arrive.
        for (int i = 0; i < 250 && !billing.billingSupported(); i++)
            g.run(20);
        g.run(100);
        return fake;
    }

    private static long failures() {
        // ShadowLog keeps every log line of the test, so this count only grows and tests compare
        // differences.
        return ShadowLog.getLogsForTag("IABv6").stream().filter(l -> l.msg.contains("connection failed, code= 3")).count();
    }

    @Test
    public void initPurchaseRetriesWhileUnavailableAndSupportReadsZero() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            // Kept so the test can check that 481 puts a new billing object in place of it.
            PPYBilling15 first = PPYBillingManager.getBilling();
            g.engine.call("init", null);
            g.run(1500);
            PPYBilling billing = (PPYBilling) PPYBillingManager.getBilling();
            assertNotSame(first, billing);
            long failed = failures();
            assertTrue(failed > 0);
            g.run(3000);   // one retry a second, and none from the billing that 481 replaced
            // Over 3000 ms, one retry a second gives about three new failures; up to four are
            // allowed for timing.
            assertTrue(failures() - failed <= 4);
            g.engine.call("support", null);
            // With billing unavailable, both support checks read 0.
            assertEquals(0, g.var("a"));
            assertEquals(0, g.var("b"));
            // the retry is still going: a client that answers is taken up by it
            paid(g, billing);
            g.engine.call("support", null);
            assertEquals(1, g.var("a"));
        }
    }

    @Test
    public void unpaidPurchaseFailsToTheScriptAndNeedsALogin() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            g.engine.call("init", null);   // purchases set up again before the shop sells
            g.run(200);
            g.engine.call("buy", null);
            g.engine.call("buy2", null);
            // The exact trace line expected for an unpaid purchase: message, product id, 0 and a
            // null last argument.
            String failed = "call transactionFailed(\"You are not allowed to make payments!\", \"" + COINS + "\", 0, null)";
            assertTrue(g.await(failed));
            g.run(200);
            // Splitting with limit -1 keeps the trailing empty piece, so the number of pieces
            // minus one equals the number of occurrences: two failures give three pieces.
            assertEquals(2, g.output().split(Pattern.quote(failed), -1).length - 1);   // 105 and 357
            // without a login both are refused before billing, and the script goes on
            EngineManager.getGameSession().clear();
            // Only output written after this point is checked, so the earlier failures do not
            // count.
            int before = g.output().length();
            g.engine.call("buy", null);
            g.engine.call("buy2", null);
            g.run(200);
            String later = g.output().substring(before);
            assertFalse(later.contains("transactionFailed"));
            // The print after the 357 call still runs, so the refused purchase does not stop the
            // script.
            assertTrue(later.contains("pge: print after"));
        }
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndFinished() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(SCRIPT)) {
            FakeBillingClient fake = paid(g, (PPYBilling) PPYBillingManager.getBilling());
            PPYDataStoreHelper store = new PPYDataStoreHelper(g.activity);
            g.engine.call("buy", null);
            // The first launched order is numbered 1, so its id, token and payload all end in 1.
            assertTrue(g.await("call transactionFinished(\"GPA.0000-1\", \"" + COINS + "\", 1, \"payload-1\")"));
            assertTrue(g.output().contains("server: GET /iab/google_iab_verify -> 200 {\"orderId\":\"GPA.0000-1\",\"status\":0}"));
            // The consume succeeded, so the client no longer owns the purchase.
            assertTrue(fake.owned.isEmpty());
            assertEquals("null", store.getStringValue("GPA.0000-1"));   // the store's answer for a missing key

            // left unconsumed, it is kept and verified again on resume
            fake.consumeErrors = 1;
            g.engine.call("buy", null);
            // Runs the game until the single consume error has been used up.
            for (int i = 0; i < 250 && fake.consumeErrors > 0; i++)
                g.run(20);
            g.run(200);
            assertFalse(g.output().contains("transactionFinished(\"GPA.0000-2\""));
            // The unconsumed purchase is stored under its order id with its token as the value.
            assertEquals("token-2", store.getStringValue("GPA.0000-2"));
            Instrumentation in = ShadowInstrumentation.getInstrumentation();
            // The pause and resume make billing ask for owned purchases again, which lists order 2
            // and leads to a second verify.
            in.callActivityOnPause(g.activity);
            in.callActivityOnResume(g.activity);
            assertTrue(g.await("call transactionFinished(\"GPA.0000-2\", \"" + COINS + "\", 1, \"payload-2\")"));

            // refused by the server: failed to the script, not consumed
            fake.packageName = "com.example.other";
            g.engine.call("buy2", null);
            assertTrue(g.await("call transactionFailed(\"purchase of package com.example.other\", \"" + COINS + "\", 0, \"payload-3\")"));
            assertEquals("token-3", store.getStringValue("GPA.0000-3"));
            // Order 2 was consumed after the resume, and order 3 was refused and not consumed, so
            // only order 3 is still owned.
            assertEquals(1, fake.owned.size());

            // with iab_potp the purchase goes out on POTP instead
            EngineConfig.CONFIG.put("iab_potp", "1");
            try {
                g.engine.call("buy", null);
                // The verify goes out as a POTP request instead of HTTP, and the answer reaches
                // the script's oncmd.
                assertTrue(g.await("server: potp [173, 1200, -1, google_iab_verify, "));
                assertTrue(g.await("call oncmd("));
            } finally {
                // CONFIG is static, so removing the flag here keeps it from reaching later tests.
                EngineConfig.CONFIG.remove("iab_potp");
            }
        }
    }
}
