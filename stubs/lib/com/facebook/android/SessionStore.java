/*
 * Stand-in for com.facebook.android.SessionStore, the token store of the old Facebook SDK's sample
 * apps. The registry does not serve it (facebook-android-sdk 3.23.1 does not contain it).
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a Facebook client's access token and its expiry in the app's SharedPreferences.
 */
public class SessionStore {
    private static final String PREFS = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";

    public static void save(Facebook facebook, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(TOKEN, facebook.getAccessToken())
                .putLong(EXPIRES, facebook.getAccessExpires())
                .commit();
    }

    public static void restore(Facebook facebook, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        facebook.setAccessToken(prefs.getString(TOKEN, null));
        facebook.setAccessExpires(prefs.getLong(EXPIRES, 0));
    }

    /**
     * Forgets the stored token. The client itself is left as it is.
     */
    public static void clear(Facebook facebook, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
