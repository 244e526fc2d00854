/*
 * Sends messages to android.util.Log under one tag, each formatted through LangUtils.format before
 * it is logged. The public static flags D and DW switch the debug and debug-warning calls on or
 * off at run time, while i, w and e log whatever the flags say.
 */
package com.jalvedex.utils;

import android.util.Log;

/**
 * Logging under one tag. Messages are java.util.Formatter patterns; with no arguments the message
 * is logged as is, and a bad pattern is logged unchanged.
 */
public class LogUtils {
    private static final String TAG = "slots";

    /**
     * When false, d returns before LangUtils.format runs, so its pattern is never formatted.
     */
    public static boolean D = true;
    /**
     * Gates both dw overloads, which log at warning level; w logs whatever this flag says.
     */
    public static boolean DW = true;

    public static void d(String fmt, Object... args) {
        if (D)
            Log.d(TAG, LangUtils.format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, LangUtils.format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        Log.w(TAG, LangUtils.format(fmt, args));
    }

    public static void w(Throwable t, String fmt, Object... args) {
        Log.w(TAG, LangUtils.format(fmt, args), t);
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, LangUtils.format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(TAG, LangUtils.format(fmt, args), t);
    }

    public static void dw(String fmt, Object... args) {
        if (DW)
            Log.w(TAG, LangUtils.format(fmt, args));
    }

    public static void dw(Throwable t, String fmt, Object... args) {
        if (DW)
            Log.w(TAG, LangUtils.format(fmt, args), t);
    }
}
