/*
 * Loads the game's settings from a key-to-value map into static fields and parses each value on
 * the way. load must run before get, since get reads the stored map. load parses text into URLs,
 * ints and booleans, and also sets the two BaseConfig build switches.
 */
package com.jalvedex.base;

import com.evtatra.slots.BuildConfig;

import java.net.URL;
import java.util.Map;

/**
 * The game's settings, read from the asset game.config (plain key=value lines).
 */
public class EngineConfig {
    public static Map<String, Object> CONFIG;
    public static URL BASE_URL;
    public static URL SocialServer;
    public static URL IABServer;
    public static String SERVER_ADDRESS;
    public static int POTP_port;
    public static int GAMEID;
    public static String SCRIPT_NAME;
    public static int ORIENTATION;
    public static boolean isBingoApk;
    public static int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static String SOURCE;
    public static String LANG;

    /**
     * A missing or malformed url or number key throws and stops the load partway, leaving the
     * fields before it already set. A missing boolean key reads as false, and a missing text key
     * reads as null.
     */
    public static void load(Map<String, Object> config) throws Exception {
        CONFIG = config;
        BASE_URL = new URL(get("base_url"));
        SocialServer = new URL(get("social_server"));
        IABServer = new URL(get("iab_server"));
        SERVER_ADDRESS = get("server_address");
        POTP_port = Integer.parseInt(get("potp_port"));
        GAMEID = Integer.parseInt(get("gameid"));
        SCRIPT_NAME = get("script_name");
        ORIENTATION = Integer.parseInt(get("orientation"));
        isBingoApk = Boolean.parseBoolean(get("is_bingo_apk"));
        SOURCE = get("source");
        LANG = get("lang");
        BaseConfig.DEV_BUILD = Boolean.parseBoolean(get("dev_build"));
        BaseConfig.IN_APP_BILLING = Boolean.parseBoolean(get("in_app_billing"));
    }

    /**
     * Before load, CONFIG is null and this throws. The cast relies on every value being a String,
     * which is what mapFromStream stores.
     */
    public static String get(String key) {
        return (String) CONFIG.get(key);
    }
}
