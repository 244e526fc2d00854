/*
 * Robolectric tests that drive the Facebook bridge from a script. Each test starts a ScriptedGame,
 * makes script calls that name a callback function, and compares what those callbacks print
 * against the game's output. setUp empties the SDK's cached context and saves a valid token to
 * shared preferences before each test. The tests then answer the SDK's login activity and feed
 * dialog through Robolectric shadows, and tearDown drops the active session.
 */
package com.dorvaren.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.jalvedex.game.ScriptedGame;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Facebook class's static calls, made by the script by reflection (javafunc2 472, then 470). */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The function start is left open: each test appends its own body lines and the closing "end",
     * and later lines in the body use $f.
     */
    static final String START = "function start\n $f = 472 \"com.dorvaren.facebook.Facebook\"\n";

    @Before
    public void setUp() throws Exception {
        // The SDK keeps the first Application it is given, and each test has a new one.
        Field context = Session.class.getDeclaredField("staticContext");
        context.setAccessible(true);
        context.set(null, null);
        // The token bundle expires an hour after now (3600000 ms) and is saved where the SDK's
        // cache reads it, so "hasTokenRequest" first answers 1 and "getToken" answers "tok2".
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "tok2");
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(token, Collections.singletonList("public_profile"));
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
    }

    @After
    public void tearDown() {
        // Without this, a session that one test opened would still be the active session in the
        // next test.
        Session.setActiveSession(null);
    }

    /**
     * Keeps only the output lines that start with the 11-character prefix "pge: print " and strips
     * it, in output order; "pge: print \"has\" 1" gives "\"has\" 1".
     */
    private static List<String> prints(ScriptedGame g) {
        List<String> lines = new ArrayList<String>();
        for (String line : g.output().split("\n"))
            if (line.startsWith("pge: print "))
                lines.add(line.substring(11));
        return lines;
    }

    @Test
    public void hasTokenAndGetTokenAnswerFromTheSessionsToken() throws Exception {
        // The calls run in this order: token queries with the stored token, then a logout, the
        // same queries again, and finally a login.
        try (ScriptedGame g = ScriptedGame.start(START + " 470 $f \"hasTokenRequest\" \"onhas\"\n"
                + " 470 $f \"getToken\" \"ontok\"\n"
                + " 470 $f \"logoutRequest\"\n 470 $f \"hasTokenRequest\" \"onhas\"\n 470 $f \"getToken\" \"ontok\"\n"
                + " 470 $f \"loginRequest\" \"onlogin\"\nend\nfunction onhas\n print \"has\" $1\nend\n"
                + "function ontok\n print \"tok\" $1 $2\nend\nfunction onlogin\n print \"login\" $1 $2\nend\n")) {
            // Waiting for the second getToken answer, which reads 0 and "", shows that the logout
            // has cleared the token before the login is examined.
            assertTrue(g.await("pge: call ontok(0, \"\")"));
            // without a token the login opens the SDK's login screen; a cancel there fails the login
            Intent login = shadowOf(g.activity).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
            // The result is handed back to the activity as a cancel with no data.
            shadowOf(g.activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            assertTrue(g.await("pge: call onlogin("));
            // The equals check fixes both the count and the order: five prints, with the answers
            // from before the logout ahead of those from after it.
            assertEquals(java.util.Arrays.asList("\"has\" 1", "\"tok\" 1 \"tok2\"", "\"has\" 0",
                    "\"tok\" 0 \"\"", "\"login\" 0 \"\""), prints(g));
        }
    }

    @Test
    public void shareOnAnOpenSessionShowsTheFeedDialogAndLoginFails() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(START + " 470 $f \"loginRequest\" \"onlogin\"\n"
                + " 470 $f \"share\" \"t\" \"m\" \"\" \"\" \"onshare\"\nend\n"
                + "function onlogin\n print \"login\" $1 $2\nend\nfunction onshare\n print \"share\" $1 $2\nend\n")) {
            // Once start has returned, both requests have been made, so the feed dialog can be
            // looked up.
            assertTrue(g.await("pge: call start() -> null"));
            Dialog feed = ShadowDialog.getLatestDialog();
            assertTrue(feed instanceof WebDialog && feed.isShowing());
            // Cancelling the feed dialog is what answers onshare with 0 and "cancelled".
            feed.cancel();
            assertTrue(g.await("pge: call onshare"));
            assertTrue(g.await("pge: call onlogin"));
            // contains is used because the order of the share and login answers is not fixed.
            assertTrue(prints(g).contains("\"share\" 0 \"cancelled\""));
            assertTrue(prints(g).contains("\"login\" 0 \"\""));
        }
    }

    @Test
    public void failedFriendRequestsFailAndASilentShareAnswersAfterThePublishGrant() throws Exception {
        // Here start only stores $f. The bridge calls are in function open, which the test calls
        // itself once it has opened a session.
        try (ScriptedGame g = ScriptedGame.start(START + "end\nfunction open\n"
                + " 470 $f \"fetchFriendsRequest\" \"onold\"\n 470 $f \"fetchFriendsRequest2\" \"onnew\"\n"
                + " 470 $f \"shareSilence\" \"t\" \"m\" \"\" \"\" \"onsilent\"\nend\n"
                + "function onold\n print \"old\" $1 $2\nend\nfunction onnew\n print \"new\" $1 $2\nend\n"
                + "function onsilent\n print \"silent\" $1 $2\nend\n")) {
            assertTrue(g.await("pge: call start() -> null"));
            // The session is built on the game's activity with an application id, so the SDK has
            // one to work with.
            Session session = new Session.Builder(g.activity).setApplicationId("1234567890").build();
            session.openForRead(null); // from the stored token
            // The bridge calls in open find this session as the active one.
            Session.setActiveSession(session);
            g.run(100); // the session tells its opening before the share adds its callback
            // The friend requests in open fail (0, ""), and the silent share asks for a publish
            // permission.
            g.engine.call("open", null);
            assertTrue(g.await("pge: call onold"));
            assertTrue(g.await("pge: call onnew"));
            // the publish permission is asked of the SDK's login screen, which grants it
            Intent login = shadowOf(g.activity).getNextStartedActivityForResult().intent;
            // The login activity's result object comes from
            // AuthorizationClient.Result.createTokenResult, which is reached by reflection and
            // made accessible.
            Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                    Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
            tokenResult.setAccessible(true);
            // The granted token "tok3" holds publish_actions as well as public_profile and stays
            // valid for an hour.
            AccessToken token = AccessToken.createFromExistingAccessToken("tok3", new Date(System.currentTimeMillis() + 3600000),
                    new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile", "publish_actions"));
            // The result goes back as RESULT_OK with the result object in the extra the
            // LoginActivity result key names; invoke passes null as the request.
            shadowOf(g.activity).receiveResult(login, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) tokenResult.invoke(null, null, token)));
            assertTrue(g.await("pge: call onsilent"));
            // containsAll checks all three answers without fixing their order; even after the
            // grant the silent share answers 0 and "failed".
            assertTrue(prints(g).containsAll(Arrays.asList("\"old\" 0 \"\"", "\"new\" 0 \"\"", "\"silent\" 0 \"failed\"")));
        }
    }
}
