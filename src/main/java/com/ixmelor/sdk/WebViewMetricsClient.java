/*
 * Keeps one metrics object for the page in progress. onPageStarted creates it for pages that go
 * through the local proxy, onReceivedError records an error code on it, and onPageFinished
 * finishes and clears it. Each callback then passes on to the app's client, if one was given.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

/**
 * Records one RequestMetrics per page load of a WebView, and hands every callback it overrides on
 * to the app's own client when one is given.
 */
public final class WebViewMetricsClient extends WebViewClient {
    private static final String TAG = WebViewMetricsClient.class.getSimpleName();
    final IxmelorManager manager;
    final WebViewClient realClient;
    /**
     * Holds one page at a time: a second proxied page started before onPageFinished replaces the
     * unfinished object.
     */
    private RequestMetrics metrics = null;

    public WebViewMetricsClient(IxmelorManager manager, Activity activity) {
        this(manager, activity, null);
    }

    public WebViewMetricsClient(IxmelorManager manager, Activity activity, WebViewClient realClient) {
        this.manager = manager;
        this.realClient = realClient;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            // A malformed URL throws here and is logged; that page goes unmetered, but the app's
            // client is still called.
            URL pageUrl = new URL(url);
            // Pages that do not go through the local proxy are not metered, as with connections.
            if (RequestMetrics.usesHttpProxy(pageUrl)) {
                metrics = new RequestMetrics(manager, RequestMetrics.METRIC_SOURCE_HTTP);
                metrics.setUrl(pageUrl);
                metrics.https = pageUrl.getProtocol().equals("https");
                metrics.markStart();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Not collecting metrics for page: " + url, e);
        }
        if (realClient != null) {
            realClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (metrics != null) {
            metrics.startRequest(0, 0);
            metrics.finish();
            // Cleared so that a repeated onPageFinished does not finish the same metrics twice.
            metrics = null;
        }
        if (realClient != null) {
            realClient.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (metrics != null) {
            // Only the code is stored here; the metrics are still finished in onPageFinished.
            metrics.sdkErrorCode = errorCode;
        }
        if (realClient != null) {
            realClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
