package com.jalvedex.base;

/**
 * Build switches. EngineConfig.load sets them from game.config.
 */
public class BaseConfig {
    public static boolean DEV_BUILD = false;
    public static boolean IN_APP_BILLING = true;
}
