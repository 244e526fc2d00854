/*
 * Static bridges from the engine to Android that compose an email or SMS through a chooser,
 * broadcast a home screen shortcut request and report Wi-Fi state. Text arrives as byte arrays and
 * is decoded with LangUtils.utf8_decode. The first three methods start activities or send
 * broadcasts from CanvasActivity.instance, so they return silently when it is null.
 */
package com.jalvedex.game;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.PPYKeepClass;
import com.jalvedex.base.RR;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.utils.LangUtils;

import java.util.Vector;

public class GameInterface implements PPYKeepClass {
    public static void sendEmail(byte[] titleData, Vector emails, byte[] body, byte[] content) {
        if (CanvasActivity.instance == null) return;

        String title = LangUtils.utf8_decode(titleData);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("plain/text");
        // Each address in the Vector is decoded separately into the EXTRA_EMAIL array.
        String[] addrs = new String[emails.size()];
        for (int k = 0; k < emails.size(); k++) {
            addrs[k] = LangUtils.utf8_decode(emails.elementAt(k));
        }
        i.putExtra(android.content.Intent.EXTRA_EMAIL, addrs);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, LangUtils.utf8_decode(body));
        i.putExtra(android.content.Intent.EXTRA_TEXT, LangUtils.utf8_decode(content));
        CanvasActivity.instance.startActivity(Intent.createChooser(i, title));
    }

    public static void sendSMS(byte[] titleData, byte[] smsto, byte[] body) {
        if (CanvasActivity.instance == null) return;

        String title = LangUtils.utf8_decode(titleData);
        // The smsto: URI carries the decoded number for ACTION_SENDTO, and the message text goes
        // under the sms_body extra.
        Uri uri = Uri.parse("smsto:" + LangUtils.utf8_decode(smsto));
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body",  LangUtils.utf8_decode(body));
        CanvasActivity.instance.startActivity(Intent.createChooser(i, title));
    }

    public static void createShortcut(byte[] nameData) {
        if (CanvasActivity.instance == null) return;

        String name = LangUtils.utf8_decode(nameData);

        // Uses the package's launch intent when one exists. Otherwise it falls back to an explicit
        // SplashActivity intent with NEW_TASK and CLEAR_TOP.
        Intent shortcutIntent = CanvasActivity.instance.getPackageManager().getLaunchIntentForPackage(RR.PACKAGE_NAME);

        if (shortcutIntent == null) {
            shortcutIntent = new Intent();
            shortcutIntent.setClassName(RR.PACKAGE_NAME, SplashActivity.class.getName());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }


        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(CanvasActivity.instance, RR.drawableID("icon", false));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // The INSTALL_SHORTCUT broadcast carries the target intent, the decoded name and the icon
        // resource.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        CanvasActivity.instance.sendBroadcast(intent);
    }

    /**
     * Returns 1 when the Wi-Fi network reports CONNECTED and 0 otherwise, as an int the engine can
     * use.
     */
    public static int isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) EngineManager.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi.getState().equals(NetworkInfo.State.CONNECTED)) {
            return 1;
        } else {
            return 0;
        }
    }
}
