package com.ixmelor.externals;

import android.app.Application;
import android.content.Context;

import com.ixmelor.api.Ixmelor;

/**
 * Unity wrapper for the client side API of the Android SDK.
 * It implements a simple API.
 *  
 */
public class UnityAPI {

    /**
     * Initializes the SDK with the specified application context and client key.
     *
     * @param appContext  App context.
     * @param clientKey  Your client key.
     */
    public static void initialize(Context appContext, String clientKey) {
        Ixmelor.initialize(asApplication(appContext), clientKey);
    }

    /**
     * Deprecated. The flag is ignored.
     * @param appContext  Your App Context
     * @param clientKey  Your client key.
     * @param runAuthCheck  Ignored.
     */
    @Deprecated
    public static void initialize(Context appContext, String clientKey, boolean runAuthCheck) {
        // runAuthCheck is never read; this behaves exactly like the two-argument form.
        Ixmelor.initialize(asApplication(appContext), clientKey);
    }

    /**
     * Determines if user is currently authenticated with cproxy
     * @return  true if authenticated
     */
    public static boolean authenticated() {
        return Ixmelor.isAuthenticated();
    }

    /**
     * Determines if the SDK has been initialized
     * @return true if initialized
     */
    public static boolean initialized() {
        return Ixmelor.isInitialized();
    }

    /**
     * Determines if the proxy is accelerating requests
     *
     * @return true if accelerated
     */
    public static boolean accelerated() { return Ixmelor.isAccelerated(); }

    /**
     * Controls logging of messages. The allowed values are:
     *
     * LOG_DETAIL: Sets the log level to only LOG_DETAIL.
     * LOG_WARNING: Sets the log level to only LOG_WARNING.
     * LOG_ERROR: Sets the log level to only LOG_ERROR.
     * LOG_NONE: Disables all log output.
     *
     * @param logLevel Integer value to set the log level to.
     */
    public static void setLogLevel(int logLevel) { Ixmelor.setLogLevel(logLevel); }

    /**
     * Returns null when context is null or its application context is not an Application.
     * Ixmelor.initialize then rejects the null with IllegalArgumentException, but only after the
     * key check.
     */
    private static Application asApplication(Context context) {
        try {
            return (Application) context.getApplicationContext();
        } catch (Throwable t) {
            return null;
        }
    }
}
