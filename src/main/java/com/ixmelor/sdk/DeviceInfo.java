/*
 * Device details for portal requests: init reads the Android ID once and caches it, while the OS
 * version and model are read from Build on each call.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device details sent with every portal request.
 */
public final class DeviceInfo {
    /**
     * Empty until init runs, and stays empty when the system returns no ID.
     */
    private static String deviceId = "";

    public static void init(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = (id == null) ? "" : id;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
