/*
 * Wraps an HttpsURLConnection so that each request feeds a RequestMetrics record flagged as https,
 * forwarding configuration, header and TLS-detail calls unchanged to the wrapped connection.
 * Metrics follow the same order as the plain HTTP wrapper: markStart in connect, the stream
 * getters and getResponseCode, reportResponse after response data is read, and finish in
 * getContent and disconnect. When the manager's SslAccelerator accelerates the URL's host, both
 * constructors install its socket factory and set pinned. While pinned, an SSLException in
 * connect, getContent, either stream getter or getResponseCode disables that shared accelerator
 * before the error is recorded and rethrown. A 503 response code also disables it, and the code is
 * still returned.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class MetricHttpsURLConnection extends HttpsURLConnection {
    /**
     * Holds the simple name of HttpsURLConnection rather than of this class, and serves as the log
     * tag for the SSL failures below.
     */
    public static final String TAG = HttpsURLConnection.class.getSimpleName();
    /**
     * Real connection that does all network and TLS work; every override forwards to it.
     */
    private HttpsURLConnection connection;
    private MetricsInputStream inputStream = null;
    private MeteredOutputStream outputStream = null;
    private RequestMetrics metrics = null;
    /**
     * True only when a constructor installed the accelerator's socket factory; nothing in this
     * class sets it back to false.
     */
    private boolean pinned = false;
    /**
     * Kept so resetSslPinning can reach the manager's current sslManager after construction.
     */
    private IxmelorManager manager = null;

    protected MetricHttpsURLConnection(URL url, URLStreamHandler urlStreamHandler, IxmelorManager ixmelorManager) throws IOException {
        super(url);
        this.manager = ixmelorManager;
        this.metrics = new RequestMetrics(this.manager, RequestMetrics.METRIC_SOURCE_HTTP);
        this.metrics.setUrl(url);
        this.metrics.https = true;
        // As in the plain HTTP wrapper, giving the handler explicitly makes the URL open through
        // it rather than through the installed factory, so this connection is not wrapped a second
        // time.
        this.connection = (HttpsURLConnection) new URL(null, url.toString(), urlStreamHandler).openConnection();
        SslAccelerator sslAccelerator = this.manager.sslManager;
        // Pinning is skipped when no accelerator exists or it does not accelerate this host; the
        // early return leaves the default socket factory in place and pinned false.
        if (sslAccelerator == null || !sslAccelerator.isHostAccelerated(url.getHost())) {
            return;
        }
        // The connection was just opened and not yet connected, so the TLS handshake for this
        // request will go through the accelerator's sockets.
        this.connection.setSSLSocketFactory(sslAccelerator.getSocketFactory());
        this.pinned = true;
    }

    /**
     * Wraps a connection the caller already opened, using the given metric source; pinning follows
     * the same host check as the other constructor and is applied to the caller's connection.
     */
    public MetricHttpsURLConnection(URL url, HttpsURLConnection httpsURLConnection, IxmelorManager ixmelorManager, int metricSource) {
        super(url);
        this.manager = ixmelorManager;
        this.metrics = new RequestMetrics(this.manager, metricSource);
        this.metrics.setUrl(url);
        this.metrics.https = true;
        this.connection = httpsURLConnection;
        SslAccelerator sslAccelerator = this.manager.sslManager;
        if (sslAccelerator == null || !sslAccelerator.isHostAccelerated(url.getHost())) {
            return;
        }
        this.connection.setSSLSocketFactory(sslAccelerator.getSocketFactory());
        this.pinned = true;
    }

    @Override // java.net.URLConnection
    public final void addRequestProperty(String str, String str2) {
        this.connection.addRequestProperty(str, str2);
    }

    @Override // java.net.URLConnection
    public final void connect() throws IOException {
        try {
            this.metrics.markStart();
            this.connection.connect();
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "Connect SSLException", e);
                // Logging and disabling happen only when this connection was pinned, so an SSL
                // failure on a connection with the default factory leaves the accelerator enabled.
                resetSslPinning();
            }
            // reportError comes last because it always throws; anything placed after it in this
            // catch block would not run.
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
    }

    @Override // java.net.URLConnection
    public final boolean getAllowUserInteraction() {
        return this.connection.getAllowUserInteraction();
    }

    @Override // java.net.URLConnection
    public final int getConnectTimeout() {
        return this.connection.getConnectTimeout();
    }

    @Override // java.net.URLConnection
    public final Object getContent() throws IOException {
        Object obj = null;
        try {
            obj = this.connection.getContent();
            // finish runs only on success; on either exception branch reportError throws, so the
            // method never reaches its return holding null.
            this.metrics.finish();
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "getContent SSLException", e);
                resetSslPinning();
            }
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
        return obj;
    }

    @Override // java.net.URLConnection
    public final Object getContent(Class[] clsArr) throws IOException {
        Object obj = null;
        try {
            obj = this.connection.getContent(clsArr);
            // Same handling as the no-argument getContent, including the pinned-only accelerator
            // reset.
            this.metrics.finish();
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "getContent SSLException", e);
                resetSslPinning();
            }
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
        return obj;
    }

    @Override // java.net.URLConnection
    public final String getContentEncoding() {
        return this.connection.getContentEncoding();
    }

    @Override // java.net.URLConnection
    public final int getContentLength() {
        return this.connection.getContentLength();
    }

    @Override // java.net.URLConnection
    public final String getContentType() {
        return this.connection.getContentType();
    }

    @Override // java.net.URLConnection
    public final long getDate() {
        return this.connection.getDate();
    }

    @Override // java.net.URLConnection
    public final boolean getDefaultUseCaches() {
        return this.connection.getDefaultUseCaches();
    }

    @Override // java.net.URLConnection
    public final boolean getDoInput() {
        return this.connection.getDoInput();
    }

    @Override // java.net.URLConnection
    public final boolean getDoOutput() {
        return this.connection.getDoOutput();
    }

    @Override // java.net.URLConnection
    public final long getExpiration() {
        return this.connection.getExpiration();
    }

    @Override // java.net.URLConnection
    public final String getHeaderField(int i) {
        // Header accessors report the response after reading, as in the plain wrapper; none of
        // them check for SSL errors or pinning.
        String headerField = this.connection.getHeaderField(i);
        reportResponse();
        return headerField;
    }

    @Override // java.net.URLConnection
    public final String getHeaderField(String str) {
        String headerField = this.connection.getHeaderField(str);
        reportResponse();
        return headerField;
    }

    @Override // java.net.URLConnection
    public final long getHeaderFieldDate(String str, long j) {
        long headerFieldDate = this.connection.getHeaderFieldDate(str, j);
        reportResponse();
        return headerFieldDate;
    }

    @Override // java.net.URLConnection
    public final int getHeaderFieldInt(String str, int i) {
        int headerFieldInt = this.connection.getHeaderFieldInt(str, i);
        reportResponse();
        return headerFieldInt;
    }

    @Override // java.net.URLConnection
    public final String getHeaderFieldKey(int i) {
        String headerFieldKey = this.connection.getHeaderFieldKey(i);
        reportResponse();
        return headerFieldKey;
    }

    @Override // java.net.URLConnection
    public final Map getHeaderFields() {
        Map headerFields = this.connection.getHeaderFields();
        reportResponse();
        return headerFields;
    }

    @Override // java.net.URLConnection
    public final long getIfModifiedSince() {
        return this.connection.getIfModifiedSince();
    }

    @Override // java.net.URLConnection
    public final InputStream getInputStream() throws IOException {
        try {
            // First call only: marks the start, wraps the delegate's stream and reports the
            // response; a failed attempt leaves inputStream null, so a later call retries.
            if (this.inputStream == null) {
                this.metrics.markStart();
                this.inputStream = new MetricsInputStream(this.connection.getInputStream(), this.metrics);
                reportResponse();
            }
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "getInputStream SSLException", e);
                resetSslPinning();
            }
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
        return this.inputStream;
    }

    @Override // java.net.URLConnection
    public final long getLastModified() {
        long lastModified = this.connection.getLastModified();
        reportResponse();
        return lastModified;
    }

    @Override // java.net.URLConnection
    public final OutputStream getOutputStream() throws IOException {
        try {
            // The start is marked on every call, even when the cached wrapper is returned.
            this.metrics.markStart();
            if (this.outputStream == null) {
                // A failure here leaves outputStream null; reportError then rethrows, so callers
                // do not get a null stream.
                this.outputStream = new MeteredOutputStream(this.connection.getOutputStream(), this.metrics);
            }
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "getOutputStream SSLException", e);
                resetSslPinning();
            }
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
        return this.outputStream;
    }

    @Override // java.net.URLConnection
    public final Permission getPermission() throws IOException {
        Permission permission = null;
        try {
            // Only generic IOException handling here, so an SSLException from this call is
            // recorded but does not disable the accelerator.
            permission = this.connection.getPermission();
        } catch (IOException e) {
            reportError(e);
        }
        return permission;
    }

    @Override // java.net.URLConnection
    public final int getReadTimeout() {
        return this.connection.getReadTimeout();
    }

    @Override // java.net.URLConnection
    public final Map getRequestProperties() {
        return this.connection.getRequestProperties();
    }

    @Override // java.net.URLConnection
    public final String getRequestProperty(String str) {
        return this.connection.getRequestProperty(str);
    }

    @Override // java.net.URLConnection
    public final URL getURL() {
        return this.connection.getURL();
    }

    @Override // java.net.URLConnection
    public final boolean getUseCaches() {
        return this.connection.getUseCaches();
    }

    @Override // java.net.URLConnection
    public final void setAllowUserInteraction(boolean z) {
        this.connection.setAllowUserInteraction(z);
    }

    @Override // java.net.URLConnection
    public final void setConnectTimeout(int i) {
        this.connection.setConnectTimeout(i);
    }

    @Override // java.net.URLConnection
    public final void setDefaultUseCaches(boolean z) {
        this.connection.setDefaultUseCaches(z);
    }

    @Override // java.net.URLConnection
    public final void setDoInput(boolean z) {
        this.connection.setDoInput(z);
    }

    @Override // java.net.URLConnection
    public final void setDoOutput(boolean z) {
        this.connection.setDoOutput(z);
    }

    @Override // java.net.URLConnection
    public final void setIfModifiedSince(long j) {
        this.connection.setIfModifiedSince(j);
    }

    @Override // java.net.URLConnection
    public final void setReadTimeout(int i) {
        this.connection.setReadTimeout(i);
    }

    @Override // java.net.URLConnection
    public final void setRequestProperty(String str, String str2) {
        this.connection.setRequestProperty(str, str2);
    }

    @Override // java.net.URLConnection
    public final void setUseCaches(boolean z) {
        this.connection.setUseCaches(z);
    }

    @Override // java.net.URLConnection
    public final String toString() {
        return this.connection.toString();
    }

    @Override // java.net.HttpURLConnection
    public final void disconnect() {
        // finish runs here and in getContent, so a connection read through getContent and then
        // disconnected finishes twice.
        this.metrics.finish();
        this.connection.disconnect();
    }

    @Override // java.net.HttpURLConnection
    public final InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }

    @Override // java.net.HttpURLConnection
    public final boolean getInstanceFollowRedirects() {
        return this.connection.getInstanceFollowRedirects();
    }

    @Override // java.net.HttpURLConnection
    public final String getRequestMethod() {
        return this.connection.getRequestMethod();
    }

    @Override // java.net.HttpURLConnection
    public final int getResponseCode() throws IOException {
        // Remains 0 only on failure, when reportError rethrows, so 0 is never returned.
        int responseCode = 0;
        try {
            this.metrics.markStart();
            responseCode = this.connection.getResponseCode();
            reportResponse();
            // An HTTP 503 status while pinned disables the shared accelerator, yet the code still
            // goes back to the caller as a normal response.
            if (this.pinned && responseCode == 503) {
                resetSslPinning();
            }
        } catch (SSLException e) {
            if (this.pinned) {
                Logger.error(TAG, "getResponseCode SSLException", e);
                resetSslPinning();
            }
            reportError(e);
        } catch (IOException e2) {
            reportError(e2);
        }
        return responseCode;
    }

    @Override // java.net.HttpURLConnection
    public final String getResponseMessage() throws IOException {
        // Not wrapped in try, so failures here are neither recorded nor checked for SSL pinning.
        String responseMessage = this.connection.getResponseMessage();
        reportResponse();
        return responseMessage;
    }

    @Override // java.net.HttpURLConnection
    public final void setChunkedStreamingMode(int i) {
        this.connection.setChunkedStreamingMode(i);
    }

    @Override // java.net.HttpURLConnection
    public final void setFixedLengthStreamingMode(int i) {
        this.connection.setFixedLengthStreamingMode(i);
    }

    @Override // java.net.HttpURLConnection
    public final void setFixedLengthStreamingMode(long j) {
        this.connection.setFixedLengthStreamingMode(j);
    }

    @Override // java.net.HttpURLConnection
    public final void setInstanceFollowRedirects(boolean z) {
        this.connection.setInstanceFollowRedirects(z);
    }

    @Override // java.net.HttpURLConnection
    public final void setRequestMethod(String str) throws ProtocolException {
        this.connection.setRequestMethod(str);
    }

    @Override // java.net.HttpURLConnection
    public final boolean usingProxy() {
        return this.connection.usingProxy();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final String getCipherSuite() {
        return this.connection.getCipherSuite();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final HostnameVerifier getHostnameVerifier() {
        return this.connection.getHostnameVerifier();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final Certificate[] getLocalCertificates() {
        return this.connection.getLocalCertificates();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final Principal getLocalPrincipal() {
        return this.connection.getLocalPrincipal();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return this.connection.getPeerPrincipal();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return this.connection.getServerCertificates();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final SSLSocketFactory getSSLSocketFactory() {
        // Returns whatever factory the connection holds, which is the accelerator's factory when a
        // constructor pinned it.
        return this.connection.getSSLSocketFactory();
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.connection.setHostnameVerifier(hostnameVerifier);
    }

    @Override // javax.net.ssl.HttpsURLConnection
    public final void setSSLSocketFactory(SSLSocketFactory sSLSocketFactory) {
        // Replacing the factory does not clear pinned, so later SSL failures on this connection
        // still disable the accelerator.
        this.connection.setSSLSocketFactory(sSLSocketFactory);
    }

    private void reportResponse() {
        try {
            // Absent or non-integer header values become 0; if getResponseCode throws,
            // startRequest is skipped and the exception is dropped, so the header getters keep
            // their non-throwing signatures.
            int proxyMethod = this.connection.getHeaderFieldInt("X-Ixmelor-CProxy-Method", 0);
            this.metrics.startRequest(this.connection.getResponseCode(), proxyMethod);
        } catch (IOException e) {
        }
    }

    private void reportError(IOException iOException) throws IOException {
        // Records the exception, then rethrows the same instance, so every calling catch block
        // still propagates the original failure.
        this.metrics.recordError(iOException);
        throw iOException;
    }

    /**
     * Acts on the sslManager shared through manager, not on this connection's socket factory or its
     * pinned flag. What disable changes for later connections is up to SslAccelerator.
     */
    private void resetSslPinning() {
        SslAccelerator sslAccelerator = this.manager.sslManager;
        // manager.sslManager may be null, as the constructors also allow, and then there is
        // nothing to disable.
        if (sslAccelerator != null) {
            sslAccelerator.disable();
        }
    }
}
