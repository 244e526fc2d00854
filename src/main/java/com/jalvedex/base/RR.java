package com.jalvedex.base;

import com.evtatra.slots.BuildConfig;

/**
 * Looks up the app's resources by name, so the code needs no generated R class.
 */
public class RR {
    public static String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    /**
     * An id of 0 means no such drawable. With system true the name is looked up among the
     * platform's drawables.
     */
    public static int drawableID(String name, boolean system) {
        return id(name, "drawable", system ? "android" : PACKAGE_NAME);
    }

    public static int stringID(String name) {
        return id(name, "string", PACKAGE_NAME);
    }

    public static String getString(String name) {
        return EngineManager.getApplicationContext().getString(stringID(name));
    }

    private static int id(String name, String type, String pkg) {
        return EngineManager.getApplicationContext().getResources().getIdentifier(name, type, pkg);
    }
}
