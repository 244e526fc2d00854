/*
 * Starts the engine and records device and config values in static fields. It then starts billing
 * and the Facebook log instance, tries a login and checks the game script for updates. Engine
 * setup comes first, because EngineConfig and the game cache used later are only ready after it
 * succeeds.
 */
package com.jalvedex.game.external;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorvaren.facebook.Facebook;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.utils.LogUtils;

/**
 * The launcher. Sets up the engine's services and the device values the login sends, logs in,
 * and checks the game script, which then opens CanvasActivity.
 */
public class SplashActivity extends Activity {
    public static String ANDROID_ID;
    public static String TELE_DEVICE_ID;
    public static String Social_Key;
    public static String Source;
    public static int WIDTH;
    public static int HEIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If initialization fails, the activity closes here, so none of the later steps run on an
        // unconfigured engine.
        try {
            EngineManager.initialize(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to initialize the engine");
            finish();
            return;
        }
        ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TELE_DEVICE_ID = Build.SERIAL;
        Social_Key = EngineConfig.get("social_key");
        Source = EngineConfig.get("source");
        // widthPixels and heightPixels are taken once, at launch, in the orientation the device
        // has at that moment.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WIDTH = metrics.widthPixels;
        HEIGHT = metrics.heightPixels;

        PPYBillingManager.initialize(this);
        Facebook.initLogInstance(this, EngineConfig.get("facebook_id"));
        URLLoginRequest.tryLogin();
        // The game cache exists only because initialize succeeded above. The activity itself is
        // passed rather than the application context.
        EngineManager.getGameCache().checkScriptUpdate(null, this);
    }
}
