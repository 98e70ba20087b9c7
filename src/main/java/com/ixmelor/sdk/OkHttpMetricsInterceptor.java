package com.ixmelor.sdk;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;

/*
* Intercepts OkHttp requests in order to retrieve metrics for each one.
* Instantiate this and add it to your OkHttpClient
*/
public final class OkHttpMetricsInterceptor implements Interceptor {

    private IxmelorManager owner = null;

    public OkHttpMetricsInterceptor(IxmelorManager owner) {
        this.owner = owner;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        URL url = request.url();

        // Requests rejected by usesHttpProxy pass straight through and no RequestMetrics is
        // created.
        if (RequestMetrics.usesHttpProxy(url)) {
            Logger.detail("OkHttpMetricsInterceptor", "Collecting metrics for request, url: " + url.toString());
        }
        else {
            Logger.detail("OkHttpMetricsInterceptor", "Not collecting metrics for request, url: " + url.toString());
            return chain.proceed(request);
        }

        RequestMetrics results = new RequestMetrics(owner, RequestMetrics.METRIC_SOURCE_OKHTTP2);
        RequestBody requestBody = request.body();

        // Counter for number of outgoing bytes
        results.setUrl(url);
        results.https = request.isHttps();
        if (requestBody != null) {
            // OkHttp reports -1 for an unknown body length, and that value is passed on as is.
            results.addOutBytes(requestBody.contentLength());
        }

        // Start timing and retrieve a response
        results.markStart();

        // Timing starts before proceed, so it covers the rest of the interceptor chain and the
        // network.
        try {
            Response response = chain.proceed(request);

            // Record the size of the response body
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                results.addInBytes(responseBody.contentLength());
            }

            // Collect detailed metrics
            int proxyMethod = 0;
            try {
                // A missing header yields "0", and a non-numeric value leaves proxyMethod at 0.
                proxyMethod = Integer.parseInt(response.header("X-Ixmelor-CProxy-Method", "0"));
            } catch (Exception ignored) {}

            // Request is complete
            results.startRequest(response.code(), proxyMethod);
            results.finish();

            return response;
        } catch (Exception e) {
            Logger.warn("OkHttpMetricsInterceptor", "Intercept exception: ", e);
            results.recordError(e);
            results.finish();
            // Re-throw to the caller
            throw e;
        }

    }
}
