/*
 * Builds OkHttp3 clients from the manager's current state. The overload that takes a builder keeps
 * the caller's settings and appends the SSL and metrics interceptors, in that order, after any
 * interceptors it already has.
 */
package com.ixmelor.sdk;

import okhttp3.OkHttpClient;

/**
 * OkHttp3 clients that carry the SDK's interceptors and the SSL accelerator's socket factory.
 */
public final class OkHttp3ClientFactory {
    public static OkHttpClient create() {
        return create(new OkHttpClient.Builder());
    }

    public static OkHttpClient create(OkHttpClient.Builder builder) {
        IxmelorManager manager = IxmelorManager.getInstance();
        builder.addInterceptor(new OkHttp3SslInterceptor(manager));
        builder.addInterceptor(new OkHttp3MetricsInterceptor(manager));
        SslAccelerator sslAccelerator = manager.sslManager;
        if (sslAccelerator != null && sslAccelerator.getSocketFactory() != null) {
            // OkHttp3 takes the trust manager together with the socket factory, here the
            // accelerator's own.
            builder.sslSocketFactory(sslAccelerator.getSocketFactory(), sslAccelerator.trustManager);
        }
        return builder.build();
    }
}
