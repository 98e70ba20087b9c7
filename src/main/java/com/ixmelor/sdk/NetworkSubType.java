/*
 * Maps TelephonyManager network type codes to named constants whose toString gives a readable
 * label.
 */
package com.ixmelor.sdk;

/**
 * Mobile network types by their TelephonyManager NETWORK_TYPE_* codes.
 */
public enum NetworkSubType {
    UNKNOWN(0, "UNKNOWN"), GPRS(1, "GPRS"), EDGE(2, "EDGE"), UMTS(3, "UMTS"), CDMA(4, "CDMA"),
    /**
     * RTT_1X carries the label "1xRTT", since a Java constant name cannot start with a digit.
     */
    EVDO_0(5, "EVDO_0"), EVDO_A(6, "EVDO_A"), RTT_1X(7, "1xRTT"), HSDPA(8, "HSDPA"), HSUPA(9, "HSUPA"),
    HSPA(10, "HSPA"), IDEN(11, "IDEN"), EVDO_B(12, "EVDO_B"), LTE(13, "LTE"), EHRPD(14, "EHRPD"),
    HSPAP(15, "HSPAP");

    public final int value;
    public final String label;

    NetworkSubType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * A linear search by code; any code not listed, such as 20, falls back to UNKNOWN.
     */
    public static NetworkSubType fromValue(int value) {
        for (NetworkSubType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return label;
    }
}
