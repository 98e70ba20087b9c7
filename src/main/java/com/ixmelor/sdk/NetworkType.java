/*
 * Maps ConnectivityManager TYPE_* values to constants; fromValue gives UNKNOWN for any value not
 * listed, e.g. 17.
 */
package com.ixmelor.sdk;

/**
 * Connection types by their ConnectivityManager TYPE_* values.
 */
public enum NetworkType {
    UNKNOWN(-1), MOBILE(0), WIFI(1), WIMAX(6), BLUETOOTH(7), ETHERNET(9);

    public final int value;

    NetworkType(int value) {
        this.value = value;
    }

    public static NetworkType fromValue(int value) {
        for (NetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
