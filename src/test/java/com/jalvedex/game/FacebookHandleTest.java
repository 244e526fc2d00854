/*
 * Runs small game scripts through facebookHandle and checks what reaches the script's callbacks
 * and which SDK dialogs or activities open. Each test's script begins with START. START gets the
 * CanvasActivity instance, gives it the app id and keeps the facebookValid answer in $v. The tests
 * that need a logged-in session call storeToken first, because the token has to be in SessionStore
 * before the game starts and reads its session.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.facebook.android.FbDialog;
import com.facebook.android.SessionStore;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The game screen's facebookHandle (javafunc2 454) after the script gave it the app id. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHandleTest {
    /**
     * START has no closing "end", so each test appends the rest of its start function and closes
     * it.
     */
    static final String START = "function start\n $c = 472 \"com.jalvedex.game.CanvasActivity\"\n"
            + " $a = 128 $c \"instance\"\n 470 $a \"setFacebookAppid\" '1234567890'\n $v = 470 $a \"facebookValid\"\n";

    /**
     * Saves a token that expires one hour ahead (3600000 ms) under the same app id that START
     * passes, so the game restores a session that is still valid.
     */
    private static void storeToken() {
        Facebook fb = new Facebook("1234567890");
        fb.setAccessToken("tok1");
        fb.setAccessExpires(System.currentTimeMillis() + 3600000);
        SessionStore.save(fb, RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedTokenLogsInAtOnceAndTheWebDialogAnswersWhenClosed() throws Exception {
        storeToken();
        try (ScriptedGame g = ScriptedGame.start(START + " 454 2 {\"fields\" \"id\"} @onfb \"noreq\"\n"
                + " 454 0 {} @onlogin \"login\"\nend\nfunction onlogin\n print \"login\" $1 $2 $3\n"
                + " 454 3 {\"url\" \"http://127.0.0.1:9/d\"} @onweb \"web\"\nend\n"
                + "function onweb\n print \"web\" $1 $2 $3\nend\nfunction onfb\n print \"fb\" $1\nend\n")) {
            // With a stored token, the login answers at once with 0, the token and the tag, and no
            // SDK screen opens in between.
            assertTrue(g.await("pge: print \"login\" 0 \"tok1\" \"login\""));
            assertEquals(1, g.var("v"));
            // The WebDialog opened by the 454 3 call in onlogin must be the latest dialog and
            // still showing before it is cancelled.
            Dialog web = ShadowDialog.getLatestDialog();
            assertTrue(web instanceof WebDialog && web.isShowing());
            web.cancel();
            // Cancelling the dialog reaches onweb as 0 with null data and the "web" tag.
            assertTrue(g.await("pge: print \"web\" 0 null \"web\""));
            // The "noreq" call made before the login never prints through onfb.
            assertFalse(g.output().contains("pge: print \"fb\""));
        }
    }

    @Test
    public void loginWithoutTokenOpensTheSdkLoginAndItsCancelAnswers() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(START + " 454 2 {\"request\" \"me\"} @onfb \"req\"\n"
                + " 454 0 {} @onfb \"login\"\n print \"asked\"\nend\nfunction onfb\n print \"fb\" $1 $2 $3\nend\n")) {
            assertTrue(g.await("pge: print \"asked\""));
            // With no stored token, facebookValid answers 0.
            assertEquals(0, g.var("v"));
            Intent login = shadowOf(g.activity).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
            // Handing RESULT_CANCELED back to the activity is what ends the login, so the awaited
            // callback below can only appear after this line.
            shadowOf(g.activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            assertTrue(g.await("\"login\") -> null"));
            assertTrue(g.output().contains("pge: call onfb(-1, "));
            // The "req" call queued before the login never calls back.
            assertFalse(g.output().contains("\"req\""));
        }
    }

    @Test
    public void graphRequestAnswersOnTheUiThreadAndLogoutClearsTheStoredToken() throws Exception {
        storeToken();
        try (ScriptedGame g = ScriptedGame.start(START + "end\nfunction req\n 454 2 {\"request\" \"me\"} @onreq \"req\"\nend\n"
                + "function onreq\n print \"req\" $1 $3\nend\nfunction feed\n 454 1 {\"name\" \"n\"} @onfeed \"feed\"\n"
                + " 470 $a \"facebookLogout\"\nend\n")) {
            assertTrue(g.await("pge: call start() -> null"));
            g.engine.call("req", null);
            Thread.sleep(1000); // the request's answer is posted meanwhile, and runs after the next request
            g.engine.call("feed", null);
            // The Graph request's answer reaches onreq as -1 with its "req" tag.
            assertTrue(g.await("pge: print \"req\" -1 \"req\""));
            Dialog feed = ShadowDialog.getLatestDialog();
            assertTrue(feed instanceof FbDialog && feed.isShowing());
            // Restoring into a fresh Facebook object shows whether facebookLogout, which runs in
            // feed, removed the saved token.
            Facebook restored = new Facebook("1234567890");
            SessionStore.restore(restored, RuntimeEnvironment.getApplication());
            assertFalse(restored.isSessionValid());
        }
    }
}
