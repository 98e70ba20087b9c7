/*
 * Wraps an HttpURLConnection so that each request also feeds a RequestMetrics record, while
 * configuration and header calls are forwarded unchanged to the wrapped delegate. Timing starts
 * with markStart in connect, getInputStream, getOutputStream and getResponseCode. After response
 * data is read, reportResponse passes the status code and a proxy header value to startRequest.
 * finish runs in getContent and disconnect. Request and response bodies pass through
 * MeteredOutputStream and MetricsInputStream, which share the same metrics object. IOExceptions
 * routed through reportError are recorded and then rethrown, so callers see the original failure.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.Map;

public final class MetricHttpURLConnection extends HttpURLConnection {
    /**
     * Real connection that does all the network work; this wrapper keeps request state there
     * rather than in the fields inherited from HttpURLConnection.
     */
    private HttpURLConnection delegate;
    /**
     * Created on the first successful getInputStream call and returned by later calls, so the
     * response body is wrapped and timed once.
     */
    private MetricsInputStream inputStream = null;
    /**
     * Cached like inputStream, so repeated getOutputStream calls hand back the same metering
     * wrapper.
     */
    private MeteredOutputStream outputStream = null;
    /**
     * One record per connection, shared with both stream wrappers so body bytes and response data
     * land in the same metrics.
     */
    private RequestMetrics metrics = null;

    protected MetricHttpURLConnection(URL url, URLStreamHandler urlStreamHandler, IxmelorManager ixmelorManager) throws IOException {
        super(url);
        this.metrics = new RequestMetrics(ixmelorManager, RequestMetrics.METRIC_SOURCE_HTTP);
        this.metrics.setUrl(url);
        // Passing the handler to the URL constructor makes openConnection use that handler
        // directly instead of the installed factory, so the delegate is a plain connection and
        // opening it does not loop back into metric wrapping; the cast throws ClassCastException
        // if the handler yields a non-HTTP connection.
        this.delegate = (HttpURLConnection) new URL(null, url.toString(), urlStreamHandler).openConnection();
    }

    /**
     * Wraps a connection that is already open. metricSource is handed to RequestMetrics, where the
     * other constructor always uses METRIC_SOURCE_HTTP.
     */
    public MetricHttpURLConnection(URL url, HttpURLConnection httpURLConnection, IxmelorManager ixmelorManager, int metricSource) {
        super(url);
        this.metrics = new RequestMetrics(ixmelorManager, metricSource);
        this.metrics.setUrl(url);
        this.delegate = httpURLConnection;
    }

    @Override // java.net.URLConnection
    public final void addRequestProperty(String str, String str2) {
        this.delegate.addRequestProperty(str, str2);
    }

    @Override // java.net.URLConnection
    public final void connect() throws IOException {
        try {
            // Timing begins before the delegate connects so connection setup is included;
            // markStart is also called by the stream getters and getResponseCode, and how repeated
            // marks combine is decided in RequestMetrics.
            this.metrics.markStart();
            this.delegate.connect();
        } catch (IOException e) {
            // reportError always throws, so a failed connect still surfaces as the same
            // IOException.
            reportError(e);
        }
    }

    @Override // java.net.URLConnection
    public final boolean getAllowUserInteraction() {
        return this.delegate.getAllowUserInteraction();
    }

    @Override // java.net.URLConnection
    public final int getConnectTimeout() {
        return this.delegate.getConnectTimeout();
    }

    @Override // java.net.URLConnection
    public final Object getContent() throws IOException {
        Object obj = null;
        try {
            obj = this.delegate.getContent();
            // finish is reached only when the delegate returned content; on failure reportError
            // records and rethrows, so the method ends by throwing rather than returning null.
            this.metrics.finish();
            return obj;
        } catch (IOException e) {
            reportError(e);
            return obj;
        }
    }

    @Override // java.net.URLConnection
    public final Object getContent(Class[] clsArr) throws IOException {
        Object obj = null;
        try {
            obj = this.delegate.getContent(clsArr);
            // Same success-only finish and rethrow-on-failure as the no-argument getContent.
            this.metrics.finish();
            return obj;
        } catch (IOException e) {
            reportError(e);
            return obj;
        }
    }

    @Override // java.net.URLConnection
    public final String getContentEncoding() {
        return this.delegate.getContentEncoding();
    }

    @Override // java.net.URLConnection
    public final int getContentLength() {
        return this.delegate.getContentLength();
    }

    @Override // java.net.URLConnection
    public final String getContentType() {
        return this.delegate.getContentType();
    }

    @Override // java.net.URLConnection
    public final long getDate() {
        return this.delegate.getDate();
    }

    @Override // java.net.URLConnection
    public final boolean getDefaultUseCaches() {
        return this.delegate.getDefaultUseCaches();
    }

    @Override // java.net.URLConnection
    public final boolean getDoInput() {
        return this.delegate.getDoInput();
    }

    @Override // java.net.URLConnection
    public final boolean getDoOutput() {
        return this.delegate.getDoOutput();
    }

    @Override // java.net.URLConnection
    public final long getExpiration() {
        return this.delegate.getExpiration();
    }

    @Override // java.net.URLConnection
    public final String getHeaderField(int i) {
        // Every header accessor reads from the delegate first and then calls reportResponse, so
        // startRequest can run many times on one connection; reportResponse swallows its own
        // IOException, keeping these non-throwing signatures intact.
        String headerField = this.delegate.getHeaderField(i);
        reportResponse();
        return headerField;
    }

    @Override // java.net.URLConnection
    public final String getHeaderField(String str) {
        String headerField = this.delegate.getHeaderField(str);
        reportResponse();
        return headerField;
    }

    @Override // java.net.URLConnection
    public final long getHeaderFieldDate(String str, long j) {
        long headerFieldDate = this.delegate.getHeaderFieldDate(str, j);
        reportResponse();
        return headerFieldDate;
    }

    @Override // java.net.URLConnection
    public final int getHeaderFieldInt(String str, int i) {
        int headerFieldInt = this.delegate.getHeaderFieldInt(str, i);
        reportResponse();
        return headerFieldInt;
    }

    @Override // java.net.URLConnection
    public final String getHeaderFieldKey(int i) {
        String headerFieldKey = this.delegate.getHeaderFieldKey(i);
        reportResponse();
        return headerFieldKey;
    }

    @Override // java.net.URLConnection
    public final Map getHeaderFields() {
        Map headerFields = this.delegate.getHeaderFields();
        reportResponse();
        return headerFields;
    }

    @Override // java.net.URLConnection
    public final long getIfModifiedSince() {
        return this.delegate.getIfModifiedSince();
    }

    @Override // java.net.URLConnection
    public final InputStream getInputStream() throws IOException {
        try {
            // Only the first call marks the start and wraps; if the delegate throws, inputStream
            // stays null and the next call tries again.
            if (this.inputStream == null) {
                this.metrics.markStart();
                this.inputStream = new MetricsInputStream(this.delegate.getInputStream(), this.metrics);
                // Runs only after the delegate's getInputStream has returned, by which point the
                // response headers have been read.
                reportResponse();
            }
        } catch (IOException e) {
            reportError(e);
        }
        return this.inputStream;
    }

    @Override // java.net.URLConnection
    public final long getLastModified() {
        long lastModified = this.delegate.getLastModified();
        reportResponse();
        return lastModified;
    }

    @Override // java.net.URLConnection
    public final OutputStream getOutputStream() throws IOException {
        try {
            // Unlike getInputStream, the start is marked on every call, including calls that
            // return the cached wrapper.
            this.metrics.markStart();
            if (this.outputStream == null) {
                // If the delegate throws here, outputStream stays null and reportError rethrows,
                // so no null stream is returned.
                this.outputStream = new MeteredOutputStream(this.delegate.getOutputStream(), this.metrics);
            }
        } catch (IOException e) {
            reportError(e);
        }
        return this.outputStream;
    }

    @Override // java.net.URLConnection
    public final Permission getPermission() throws IOException {
        Permission permission = null;
        try {
            // Failures here are recorded as request errors, just like transfer failures.
            permission = this.delegate.getPermission();
        } catch (IOException e) {
            reportError(e);
        }
        return permission;
    }

    @Override // java.net.URLConnection
    public final int getReadTimeout() {
        return this.delegate.getReadTimeout();
    }

    @Override // java.net.URLConnection
    public final Map getRequestProperties() {
        return this.delegate.getRequestProperties();
    }

    @Override // java.net.URLConnection
    public final String getRequestProperty(String str) {
        return this.delegate.getRequestProperty(str);
    }

    @Override // java.net.URLConnection
    public final URL getURL() {
        return this.delegate.getURL();
    }

    @Override // java.net.URLConnection
    public final boolean getUseCaches() {
        return this.delegate.getUseCaches();
    }

    @Override // java.net.URLConnection
    public final void setAllowUserInteraction(boolean z) {
        this.delegate.setAllowUserInteraction(z);
    }

    @Override // java.net.URLConnection
    public final void setConnectTimeout(int i) {
        this.delegate.setConnectTimeout(i);
    }

    @Override // java.net.URLConnection
    public final void setDefaultUseCaches(boolean z) {
        this.delegate.setDefaultUseCaches(z);
    }

    @Override // java.net.URLConnection
    public final void setDoInput(boolean z) {
        this.delegate.setDoInput(z);
    }

    @Override // java.net.URLConnection
    public final void setDoOutput(boolean z) {
        this.delegate.setDoOutput(z);
    }

    @Override // java.net.URLConnection
    public final void setIfModifiedSince(long j) {
        this.delegate.setIfModifiedSince(j);
    }

    @Override // java.net.URLConnection
    public final void setReadTimeout(int i) {
        this.delegate.setReadTimeout(i);
    }

    @Override // java.net.URLConnection
    public final void setRequestProperty(String str, String str2) {
        this.delegate.setRequestProperty(str, str2);
    }

    @Override // java.net.URLConnection
    public final void setUseCaches(boolean z) {
        this.delegate.setUseCaches(z);
    }

    @Override // java.net.URLConnection
    public final String toString() {
        return this.delegate.toString();
    }

    @Override // java.net.HttpURLConnection
    public final void disconnect() {
        // The record is finished before the delegate tears the connection down; finish also runs
        // in getContent, so a connection read through getContent and then disconnected calls it
        // twice.
        this.metrics.finish();
        this.delegate.disconnect();
    }

    @Override // java.net.HttpURLConnection
    public final InputStream getErrorStream() {
        return this.delegate.getErrorStream();
    }

    @Override // java.net.HttpURLConnection
    public final boolean getInstanceFollowRedirects() {
        return this.delegate.getInstanceFollowRedirects();
    }

    @Override // java.net.HttpURLConnection
    public final String getRequestMethod() {
        return this.delegate.getRequestMethod();
    }

    @Override // java.net.HttpURLConnection
    public final int getResponseCode() throws IOException {
        // Stays 0 only if the delegate throws, and then reportError rethrows, so callers never
        // receive the 0.
        int responseCode = 0;
        try {
            this.metrics.markStart();
            responseCode = this.delegate.getResponseCode();
            // reportResponse asks the delegate for the response code again to get the status it
            // records.
            reportResponse();
        } catch (IOException e) {
            reportError(e);
        }
        return responseCode;
    }

    @Override // java.net.HttpURLConnection
    public final String getResponseMessage() throws IOException {
        // No try block here, so an IOException from the delegate propagates without being recorded
        // in metrics.
        String responseMessage = this.delegate.getResponseMessage();
        reportResponse();
        return responseMessage;
    }

    @Override // java.net.HttpURLConnection
    public final void setChunkedStreamingMode(int i) {
        this.delegate.setChunkedStreamingMode(i);
    }

    @Override // java.net.HttpURLConnection
    public final void setFixedLengthStreamingMode(int i) {
        this.delegate.setFixedLengthStreamingMode(i);
    }

    @Override // java.net.HttpURLConnection
    public final void setFixedLengthStreamingMode(long j) {
        this.delegate.setFixedLengthStreamingMode(j);
    }

    @Override // java.net.HttpURLConnection
    public final void setInstanceFollowRedirects(boolean z) {
        this.delegate.setInstanceFollowRedirects(z);
    }

    @Override // java.net.HttpURLConnection
    public final void setRequestMethod(String str) throws ProtocolException {
        this.delegate.setRequestMethod(str);
    }

    @Override // java.net.HttpURLConnection
    public final boolean usingProxy() {
        return this.delegate.usingProxy();
    }

    /**
     * Forwards the current status code and proxy header value to startRequest. The IOException
     * from getResponseCode is swallowed because callers such as getHeaderField and getLastModified
     * cannot declare it, and in that case nothing is recorded for the call.
     */
    private void reportResponse() {
        try {
            // Read as an int, yielding 0 when the header is absent or not a valid integer, per
            // getHeaderFieldInt.
            int proxyMethod = this.delegate.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
            this.metrics.startRequest(this.delegate.getResponseCode(), proxyMethod);
        } catch (IOException e) {
        }
    }

    /**
     * Records the failure in metrics, then rethrows the same exception instance, so each wrapper
     * method that routes its catch block here still fails exactly as the delegate did.
     */
    private void reportError(IOException iOException) throws IOException {
        this.metrics.recordError(iOException);
        throw iOException;
    }
}
