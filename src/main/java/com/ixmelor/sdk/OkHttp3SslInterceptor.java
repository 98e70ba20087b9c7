/*
 * Watches OkHttp3 requests for signs that SSL acceleration failed and then calls disable on the
 * owner's SslAccelerator. Whether the host counts as accelerated is decided once, before the
 * request proceeds. For such a host, a 503 response or an SSLException triggers disable, and the
 * response or exception is still passed on to the caller unchanged.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttp3SslInterceptor implements Interceptor {

    private IxmelorManager owner = null;

    public OkHttp3SslInterceptor(IxmelorManager owner) {
        this.owner = owner;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        URL url = request.url().url();

        // The flag stays false for plain HTTP, a null sslManager or a host the accelerator
        // rejects. In those cases a 503 or SSLException never disables acceleration.
        boolean sslAccelerationEnabledForHost = false;
        SslAccelerator sslAccelerator = owner.sslManager;
        if (request.isHttps() && sslAccelerator != null && sslAccelerator.isHostAccelerated(url.getHost())) {
            sslAccelerationEnabledForHost = true;
        }

        try {
            Response response = chain.proceed(request);
            if (sslAccelerationEnabledForHost && response.code() == 503) {
                Logger.detail("OkHttp3SSLInterceptor","SSL acceleration failed, disabling SSL acceleration");
                disableSslAcceleration();
            }
            return response;
        } catch (SSLException sslException) {
            if (sslAccelerationEnabledForHost) {
                Logger.error("OkHttp3SSLInterceptor","SSLInterceptor SSLException", sslException);
                disableSslAcceleration();
            }
            throw sslException;
        }
    }

    /**
     * Reads owner.sslManager again instead of reusing the value seen in intercept, and does
     * nothing if it is now null.
     */
    private void disableSslAcceleration() {
        SslAccelerator s = owner.sslManager;
        if (s != null) {
            s.disable();
        }
    }


}
