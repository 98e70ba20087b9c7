/*
 * Routes every http or https connection request back to the shared factory, which decides whether
 * to meter it.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class ProtocolStreamHandler extends URLStreamHandler {
    final MetricsURLStreamHandlerFactory factory;
    final String protocol;

    ProtocolStreamHandler(MetricsURLStreamHandlerFactory factory, String protocol) {
        this.factory = factory;
        this.protocol = protocol;
    }

    @Override // java.net.URLStreamHandler
    protected final URLConnection openConnection(URL url) throws IOException {
        return this.factory.openConnection(url);
    }

    @Override // java.net.URLStreamHandler
    protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // The proxy argument is not passed on; the factory opens the URL the same way as the
        // one-argument overload.
        return this.factory.openConnection(url);
    }

    @Override // java.net.URLStreamHandler
    protected final int getDefaultPort() {
        if (this.protocol.equals("http")) {
            return 80;
        }
        if (this.protocol.equals("https")) {
            return 443;
        }
        // Not reached for handlers made by the factory, which creates them only for http and
        // https.
        throw new AssertionError();
    }
}
