package com.ixmelor.sdk;

/**
 * Wall-clock time for the SDK, in epoch milliseconds.
 */
public final class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }

    // The "timestamp" of the init stats, epoch ms like the per-request one
    public static long currentTimestamp() {
        return now();
    }
}
