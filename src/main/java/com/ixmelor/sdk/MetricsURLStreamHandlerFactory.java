/*
 * Registers itself once as the JVM-wide URL stream handler factory, so http and https URLs that
 * use the factory's handlers are routed to openConnection through a ProtocolStreamHandler.
 * openConnection asks RequestMetrics.usesHttpProxy whether to meter the request. If not, it opens
 * the URL with the platform's default handler. If so, it wraps the connection in
 * MetricHttpURLConnection or MetricHttpsURLConnection and may add an X-Forwarded-For header.
 * install loads the default handlers by class name and registers the factory only when both load.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class MetricsURLStreamHandlerFactory implements URLStreamHandlerFactory {
    /**
     * Set on the first install even when registration is skipped, so later install calls do
     * nothing, including calls with a different manager.
     */
    private static MetricsURLStreamHandlerFactory instance = null;
    /**
     * Passed explicitly to the URL constructor, so connections open through them without
     * re-entering this factory.
     */
    private URLStreamHandler httpHandler;
    private URLStreamHandler httpsHandler;
    private IxmelorManager manager = null;

    private MetricsURLStreamHandlerFactory(IxmelorManager ixmelorManager) {
        this.manager = ixmelorManager;
    }

    /**
     * Needs a public no-argument constructor; any Exception is logged with only its simple class
     * name and turns into null.
     */
    private static URLStreamHandler loadDefaultHandler(String className) {
        try {
            return (URLStreamHandler) Class.forName(className).getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            Logger.error("NMURLStreamHandlerFactory", "Failed to get default handler: " + className + " due to " + e.getClass().getSimpleName());
            return null;
        }
    }

    final URLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection;
        String protocol = url.getProtocol();
        // Loopback requests are not logged
        boolean loopback = url.toString().contains("127.0.0.1");
        if (!loopback) {
            Logger.debug("NMURLStreamHandlerFactory", "Opening a connection for URL: " + url.toString());
        }
        if (!RequestMetrics.usesHttpProxy(url)) {
            if (!loopback) {
                Logger.debug("NMURLStreamHandlerFactory", "Not collecting metrics for request, url: " + url.toString());
            }
            if (protocol.equals("http")) {
                if (!loopback) {
                    Logger.debug("NMURLStreamHandlerFactory", "Using default HTTP URLStreamHandler to open connection");
                }
                // Opening through the stored default handler returns an unwrapped connection;
                // calling url.openConnection() here would reach this factory again.
                return new URL(null, url.toString(), this.httpHandler).openConnection();
            } else if (protocol.equals("https")) {
                if (!loopback) {
                    Logger.debug("NMURLStreamHandlerFactory", "Using default HTTPS URLStreamHandler to open a connection");
                }
                return new URL(null, url.toString(), this.httpsHandler).openConnection();
            } else {
                Logger.error("NMURLStreamHandlerFactory", "Unexpected protocol: " + protocol);
                // This is an unchecked exception, so callers that expect only IOException from
                // openConnection will not catch it.
                throw new IllegalArgumentException("Unexpected protocol: " + protocol);
            }
        }
        Logger.debug("NMURLStreamHandlerFactory", "Collecting Metrics for request, url: " + url.toString());
        if (protocol.equals("http")) {
            Logger.debug("NMURLStreamHandlerFactory", "Using Ixmelor HTTP URLStreamHandler to open connection");
            connection = new MetricHttpURLConnection(url, this.httpHandler, this.manager);
        } else if (protocol.equals("https")) {
            Logger.debug("NMURLStreamHandlerFactory", "Using Ixmelor HTTPS URLStreamHandler to open a connection");
            connection = new MetricHttpsURLConnection(url, this.httpsHandler, this.manager);
        } else {
            Logger.error("NMURLStreamHandlerFactory", "Unexpected protocol: " + protocol);
            throw new IllegalArgumentException("Unexpected protocol: " + protocol);
        }
        // X-Forwarded-For is added only to metered connections. Configuration must be loaded, the
        // header not disabled, and the client IP non-empty.
        if (this.manager.config != null && !this.manager.config.disableIxmelorHeader && this.manager.portalClient.localIp.length() > 0) {
            Logger.debug("NMURLStreamHandlerFactory", "Adding X-Forwarded-For header for" + url.toString());
            connection.setRequestProperty("X-Forwarded-For", this.manager.portalClient.localIp);
        }
        return connection;
    }

    @Override // java.net.URLStreamHandlerFactory
    public final URLStreamHandler createURLStreamHandler(String protocol) {
        // Other protocols get null, which makes URL fall back to its built-in handler lookup.
        if (protocol.equals("http") || protocol.equals("https")) {
            Logger.debug("NMURLStreamHandlerFactory", "Creating a new URLStreamHandler for protocol: " + protocol);
            return new ProtocolStreamHandler(this, protocol);
        }
        return null;
    }

    public static synchronized void install(IxmelorManager ixmelorManager) {
        if (instance == null) {
            Logger.debug("NMURLStreamHandlerFactory", "Initializing URLStreamHandlerFactory");
            instance = new MetricsURLStreamHandlerFactory(ixmelorManager);
            Logger.debug("NMURLStreamHandlerFactory", "Initializing default handlers for HTTP & HTTPS");
            instance.httpHandler = loadDefaultHandler("com.android.okhttp.HttpHandler");
            instance.httpsHandler = loadDefaultHandler("com.android.okhttp.HttpsHandler");
            if (instance.httpHandler != null && instance.httpsHandler != null) {
                // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error
                // if a factory is already set.
                URL.setURLStreamHandlerFactory(instance);
            } else {
                Logger.error("NMURLStreamHandlerFactory", "Not setting URLStreamHandlerFactory");
            }
        }
    }
}
