package com.ixmelor.sdk;

/**
 * How the host list is read. Without a list every host is proxied, and a blacklist names the
 * hosts that go direct, so NONE is PROXY_ALL and BLACKLIST is EXCLUDE for ProxyRouter.
 */
public final class ProxyMode {
    public static final int NONE = 0;
    public static final int PROXY_ALL = NONE;
    public static final int WHITELIST = 1;
    public static final int BLACKLIST = 2;
    public static final int EXCLUDE = BLACKLIST;
}
