package com.ixmelor.sdk;

import android.util.Log;

import com.ixmelor.api.Ixmelor;

/**
 * The SDK's log output through android.util.Log. A message is written when its level, on the
 * scale of Ixmelor's LOG_* constants, is at least the level set.
 */
public final class Logger {
    private static int level = Ixmelor.LOG_WARNING;

    /**
     * android.util.Log needs no set-up, and the level stays LOG_WARNING or the one the app set
     * before initialize.
     */
    public static void init() {
    }

    public static void onInitialize() {
        info(Ixmelor.PUBLIC_TAG, "Ixmelor SDK v" + Ixmelor.VERSION);
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void detail(String tag, String msg) {
        if (level <= Ixmelor.LOG_DETAIL) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (level <= Ixmelor.LOG_DETAIL) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level <= Ixmelor.LOG_DETAIL) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (level <= Ixmelor.LOG_WARNING) {
            Log.w(tag, msg, t);
        }
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (level <= Ixmelor.LOG_ERROR) {
            Log.e(tag, msg, t);
        }
    }
}
