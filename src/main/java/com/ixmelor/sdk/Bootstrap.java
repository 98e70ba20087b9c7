/*
 * Loads the cproxy native library, logging a warning instead of failing when it cannot, and sets
 * the native flags in either case.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * Early native set-up, before the hibernate check.
 */
final class Bootstrap {
    static void init(Context context) {
        try {
            System.loadLibrary("cproxy");
        } catch (Throwable t) {
            Logger.warn("Initialization", "Native library not loaded yet", t);
        }
        CProxyJNI.initFlags();
    }
}
