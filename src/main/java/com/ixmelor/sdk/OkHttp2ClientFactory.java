/*
 * Builds a new OkHttp2 client on each call from the manager's current state. The SSL interceptor
 * is added before the metrics interceptor. The accelerator's socket factory is set only when an
 * accelerator exists and has one; otherwise OkHttp keeps its default.
 */
package com.ixmelor.sdk;

import com.squareup.okhttp.OkHttpClient;

/**
 * OkHttp2 clients that carry the SDK's interceptors and the SSL accelerator's socket factory.
 */
public final class OkHttp2ClientFactory {
    public static OkHttpClient create() {
        IxmelorManager manager = IxmelorManager.getInstance();
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new OkHttpSslInterceptor(manager));
        client.interceptors().add(new OkHttpMetricsInterceptor(manager));
        SslAccelerator sslAccelerator = manager.sslManager;
        if (sslAccelerator != null && sslAccelerator.getSocketFactory() != null) {
            client.setSslSocketFactory(sslAccelerator.getSocketFactory());
        }
        return client;
    }
}
