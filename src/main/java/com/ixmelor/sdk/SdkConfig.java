/*
 * Builds each portal URL on every call from the current base, so a property set later still takes
 * effect. The timeouts are fixed at 15000 ms.
 */
package com.ixmelor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The portal's URLs and connection settings. The system property ixmelor.portal points the URLs
 * at another base, such as a portal on this machine.
 */
public final class SdkConfig {
    private static String base() {
        return System.getProperty("ixmelor.portal", "https://vendor-api.example");
    }

    public static String getInitUrl() {
        return base() + "/sdk/init";
    }

    public static String getInitStatsUrl() {
        return base() + "/sdk/initstats";
    }

    public static String getRequestStatsUrl() {
        return base() + "/sdk/requeststats";
    }

    public static int getReadTimeout() {
        return 15000;
    }

    public static int getConnectTimeout() {
        return 15000;
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the bytes as UTF-8; the stream is
     * left open for the caller.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getPlatform() {
        return "Android";
    }
}
