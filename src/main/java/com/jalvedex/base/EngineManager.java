package com.jalvedex.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameSession;
import com.jalvedex.http.WebDispatcher;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.social.SocialAchievementDatabase;
import com.jalvedex.utils.IOUtils;

import org.json.JSONArray;

/**
 * Holds the services every part of the game shares. initialize must run once, with the
 * application context, before any of them is used.
 */
public class EngineManager {
    public static boolean EXTERNAL_STORAGE_WRITABLE = false;

    private static boolean initialized;
    private static Context context;
    private static Handler handler;
    private static GameCache gameCache;
    private static GameSession gameSession;
    private static WebDispatcher dispatcher;
    private static SocialAchievementDatabase achieveDB;
    private static PapayaThreadManager papaya;

    /**
     * ctx is the activity that starts the game: the game cache shows its update-error dialog on it.
     */
    public static synchronized void initialize(Context ctx) throws Exception {
        if (initialized)
            return;
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        EngineConfig.load(IOUtils.mapFromStream(context.getAssets().open("game.config"), null));
        gameCache = new GameCache("game_cache", ctx);
        gameCache.initCache();
        gameSession = new GameSession();
        dispatcher = new WebDispatcher();
        achieveDB = new SocialAchievementDatabase("achievements.db");
        if (papaya == null)
            papaya = new PapayaThreadManager();
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Closes the services of a game that has ended. The POTP manager stays, stopped, for the next
     * game, and the application context for what runs after the game (notifications).
     */
    public static synchronized void destroy() {
        if (!initialized)
            return;
        initialized = false;
        papaya.stop();
        dispatcher.onClose();
        gameCache.close();
        achieveDB.close();
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static AssetManager getAssets() {
        return context.getAssets();
    }

    public static GameCache getGameCache() {
        return gameCache;
    }

    public static GameSession getGameSession() {
        return gameSession;
    }

    public static WebDispatcher getDispatcher() {
        return dispatcher;
    }

    public static SocialAchievementDatabase getAchieveDB() {
        return achieveDB;
    }

    public static PapayaThreadManager papaya() {
        return papaya;
    }

    /** The login reply's command array: [0, uid, session key, nickname]. */
    public static void loginSuccess(JSONArray json) throws Exception {
        gameSession.setUID(json.getInt(1));
        gameSession.setSessionKey(json.getString(2));
        gameSession.setNickname(json.getString(3));
    }

    public static void runOnUIThread(Runnable r) {
        handler.post(r);
    }

    /** Always posts, so even a 0 delay runs r after the caller returns. */
    public static void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }
}
