/*
 * Opens HttpURLConnection instances through an OkHttp2 OkUrlFactory, wrapping a connection in a
 * metric class tagged METRIC_SOURCE_OKHTTP2 when RequestMetrics.usesHttpProxy accepts its URL.
 * Because the class is also a URLStreamHandlerFactory, the ProxyStreamHandler instances it returns
 * call back into open, so URLs built with those handlers follow the same path.
 */
package com.ixmelor.api;

import com.ixmelor.sdk.MetricHttpURLConnection;
import com.ixmelor.sdk.MetricHttpsURLConnection;
import com.ixmelor.sdk.IxmelorManager;
import com.ixmelor.sdk.ProxyStreamHandler;
import com.ixmelor.sdk.RequestMetrics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.net.ssl.HttpsURLConnection;

/**
 * A provider of {@link java.net.HttpURLConnection} instances
 * backed by an instance of {@link com.squareup.okhttp.OkUrlFactory} configured with an instance of {@link com.squareup.okhttp.OkHttpClient}.
 * It can be used to obtain preconfigured connection instances:
 * <pre>
 *     urlFactory = new NMOkUrlFactory();
 *     ...
 *     urlConnection = urlFactory.open(new URL("http://google.com"));
 * </pre>
 */
public class NMOkUrlFactory implements URLStreamHandlerFactory {

    private OkUrlFactory okUrlFactory;

    public NMOkUrlFactory() {
        okUrlFactory = new OkUrlFactory(new OkHttpClient());
    }

    public NMOkUrlFactory(OkHttpClient client) { okUrlFactory = new OkUrlFactory(client); }

    public OkHttpClient client() { return okUrlFactory.client(); }

    /**
     * URLs rejected by usesHttpProxy come back unwrapped. Otherwise, an HttpsURLConnection goes to
     * the HTTPS metric wrapper, so that wrapper gets the HTTPS-typed connection; any other
     * connection gets the plain HTTP wrapper.
     */
    public HttpURLConnection open(URL url) {
        HttpURLConnection underlying = okUrlFactory.open(url);
        if (!RequestMetrics.usesHttpProxy(url)) {
            return underlying;
        }
        if (underlying instanceof HttpsURLConnection) {
            return new MetricHttpsURLConnection(url, (HttpsURLConnection)underlying, IxmelorManager.getInstance(), RequestMetrics.METRIC_SOURCE_OKHTTP2);
        }
        else {
            return new MetricHttpURLConnection(url, underlying, IxmelorManager.getInstance(), RequestMetrics.METRIC_SOURCE_OKHTTP2);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // The match is case-sensitive and exact, so only "http" and "https" get a handler. A null
        // return makes the JVM fall back to its default handler for that protocol.
        return protocol.equals("http") || protocol.equals("https") ? new ProxyStreamHandler(this, protocol) : null;
    }
}
