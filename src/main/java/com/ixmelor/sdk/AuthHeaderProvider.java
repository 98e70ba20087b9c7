package com.ixmelor.sdk;

/**
 * The Authorization value for the portal, made from the client key the manager holds.
 */
public final class AuthHeaderProvider {
    public static String getAuthHeader() {
        return "Bearer " + IxmelorManager.getInstance().apiKey;
    }
}
