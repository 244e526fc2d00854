/*
 * Checks the script's calls into the device: mail, text and share through system choosers, a link
 * view, a launcher shortcut broadcast, and the Wi-Fi and network state. Robolectric records each
 * started activity and broadcast, and the tests read them back to compare every extra. The last
 * test clears CanvasActivity.instance to show that these calls do nothing without a game screen
 * while the script carries on.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvedex.game.external.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    /**
     * start stores in $c the value that the other functions pass as their first argument, so each
     * test waits for start() before calling them.
     */
    private static final String SCRIPT = "function start\n $c = 472 \"com.jalvedex.game.GameInterface\"\nend\n"
            + "function devices\n $mail = 470 $c \"sendEmail\" \"Mail\" [\"a@b.c\"] \"Subject\" \"Body\"\n"
            + " 470 $c \"sendSMS\" \"Text\" \"5551234\" \"Hi\"\n 470 $c \"createShortcut\" \"Slots\"\n print 'went on'\nend\n"
            + "function states\n $wifi = 470 $c \"isWifiConnected\"\n $net = 480\nend\n";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The activities started so far, first first. */
    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // getNextStartedActivity hands out intents until none are left, which empties
        // Robolectric's record; putting each one at the front reverses the order they come out in.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            list.add(0, i);
        return list;
    }

    private Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Returns the intent the chooser wraps, for the caller to check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theScriptSendsMailAndTextAddsAShortcutOpensALinkAndReadsTheNetwork() throws Exception {
        try (ScriptedGame game = ScriptedGame.start(SCRIPT + "function more\n 448 \"Share\" \"Subject 2\" \"Body 2\"\n 97 \"http://127.0.0.1/page\"\nend\n")) {
            assertTrue(game.await("pge: call start() -> null"));
            game.engine.call("devices", null);
            game.engine.call("more", null);
            game.engine.call("states", null);
            game.run(50);

            List<Intent> started = started();
            // There are four activities: the mail, text and share choosers plus the link. The
            // shortcut is a broadcast, not an activity, so it is checked separately below.
            assertEquals(4, started.size());
            Intent mail = chosen(started.get(0), "Mail");
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
            Intent sms = chosen(started.get(1), "Text");
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:5551234", sms.getDataString());
            // The SMS body travels in the "sms_body" extra, not in EXTRA_TEXT.
            assertEquals("Hi", sms.getStringExtra("sms_body"));
            Intent share = chosen(started.get(2), "Share");
            assertEquals("text/plain", share.getType());
            assertEquals("Subject 2", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Body 2", share.getStringExtra(Intent.EXTRA_TEXT));
            // The link is started directly, with no chooser around it.
            Intent link = started.get(3);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://127.0.0.1/page", link.getDataString());

            Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
            assertEquals("Slots", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
            Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // The shortcut's icon must name the application's own icon resource.
            assertEquals(app.getResources().getResourceName(app.getApplicationInfo().icon), icon.resourceName);

            // Robolectric's default network state gives 0 for the Wi-Fi check and 1 for the
            // network check.
            assertEquals(0, game.var("wifi"));
            assertEquals(1, game.var("net"));
        }
    }

    @Test
    public void wifiConnectedAnswersOneAndNoNetworkAnswersZero() throws Exception {
        try (ScriptedGame game = ScriptedGame.start(SCRIPT)) {
            assertTrue(game.await("pge: call start() -> null"));
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is set connected while the active network, a mobile one, is disconnected, so
            // the two answers come from different NetworkInfo records and flip to 1 and 0.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
            game.engine.call("states", null);
            assertEquals(1, game.var("wifi"));
            assertEquals(0, game.var("net"));
        }
    }

    @Test
    public void deviceCallsWithNoGameScreenDoNothingAndTheScriptGoesOn() throws Exception {
        try (ScriptedGame game = ScriptedGame.start(SCRIPT)) {
            assertTrue(game.await("pge: call start() -> null"));
            CanvasActivity.instance = null; // as onDestroy leaves it
            // The finally puts the activity back even if the call throws, so nothing after this
            // step runs with the screen missing.
            try {
                game.engine.call("devices", null);
            } finally {
                CanvasActivity.instance = game.activity;
            }
            assertTrue(game.output().contains("pge: print went on"));
            // $mail is null and no activity or broadcast was recorded, yet the print after the
            // three calls still ran.
            assertNull(game.var("mail"));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        }
    }
}
