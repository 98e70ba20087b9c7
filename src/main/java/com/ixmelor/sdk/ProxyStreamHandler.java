/*
 * A URLStreamHandler for http and https that ignores any supplied Proxy and opens every connection
 * through its NMOkUrlFactory. Whether a connection gets metric wrapping depends on that factory's
 * open method.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.NMOkUrlFactory;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A simple {@code URLStreamHandler} that uses a custom connection.
 */
public final class ProxyStreamHandler extends URLStreamHandler {
    final String scheme;
    final NMOkUrlFactory factory;

    public ProxyStreamHandler(NMOkUrlFactory factory, String scheme) {
        this.factory = factory;
        this.scheme = scheme;
    }

    @Override
    protected final URLConnection openConnection(URL url) {
        return factory.open(url);
    }

    @Override
    protected final URLConnection openConnection(URL url, Proxy proxy) {
        return factory.open(url);
    }

    /**
     * Only "http" (80) and "https" (443) have ports. Any other scheme throws AssertionError;
     * NMOkUrlFactory creates handlers only for those two.
     */
    @Override
    protected final int getDefaultPort() {
        if (scheme.equals("http")) {
            return 80;
        } else if (scheme.equals("https")) {
            return 443;
        } else {
            throw new AssertionError();
        }
    }
}
