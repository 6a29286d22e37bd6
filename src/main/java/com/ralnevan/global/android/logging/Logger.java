/*
 * Passes each call unchanged to the android.util.Log method of the same level; e logs exactly as
 * error(tag, message) does.
 */
package com.ralnevan.global.android.logging;

import android.util.Log;

/**
 * The SDK's logger: a thin layer over android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The only debug form that also logs a throwable.
     */
    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Besides d, only warn and error have a form that takes a throwable.
     */
    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
