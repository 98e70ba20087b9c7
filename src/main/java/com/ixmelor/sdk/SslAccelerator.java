/*
 * Holds the state for SSL termination. Its parts are a TLS SSLContext whose only trust manager is
 * an IxmelorTrustManager, at first backed by the system default alone, the KeyManager for the
 * certificate files, and a list of wildcard host patterns. SslInitTask fills hostPatterns,
 * replaces the trust manager list and sets enabled. isHostAccelerated then answers per host and
 * caches each answer. getSocketFactory hands out one lazily created factory from the same
 * SSLContext.
 */
package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslAccelerator {
    public KeyManager keyManager = null;
    public IxmelorTrustManager trustManager = null;
    /**
     * Set to true only by SslInitTask when native SSL enabling returns 0, and cleared by disable.
     */
    boolean enabled = false;
    /**
     * Holds compiled Patterns built by toHostPattern. SslInitTask appends to it while holding this
     * object's lock.
     */
    List hostPatterns = new ArrayList();
    /**
     * Keys are host names exactly as passed in, not lowercased. So "A.com" and "a.com" get
     * separate entries with the same answer. Entries are never removed here, so a cached answer
     * stands even if patterns are added later.
     */
    private ConcurrentHashMap hostCache = new ConcurrentHashMap();
    private Context context = null;
    private SSLContext sslContext = null;
    private SSLSocketFactory socketFactory = null;

    public SslAccelerator(Context context) {
        this.context = context;
        this.keyManager = new KeyManager(context);
        try {
            Logger.info("SSLAccelerator", "Initializing SSLContext");
            List trustManagers = new ArrayList();
            trustManagers.add(getSystemTrustManager());
            this.trustManager = new IxmelorTrustManager(this);
            this.trustManager.setTrustManagers(trustManagers);
            this.sslContext = SSLContext.getInstance("TLS");
            // If any step fails, sslContext stays null. isHostAccelerated then always returns
            // false, and getSocketFactory returns null.
            this.sslContext.init(null, new TrustManager[]{this.trustManager}, null);
        } catch (Exception e) {
            Logger.error("SSLAccelerator", "Failed to initialize SSLContext", e);
        }
    }

    // Turns a host name with '*' wildcards into an anchored regex
    static Pattern toHostPattern(String hostName) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("^");
        // For example, "*.Example.com" becomes "^[a-zA-Z0-9-_\.]+\.example\.com$". That matches
        // "cdn.example.com" and "a.b.example.com" but not "example.com". Regex characters other
        // than '.' and '*' are copied through unescaped.
        for (char c : hostName.toLowerCase().toCharArray()) {
            if (c == '*') {
                stringBuilder.append("[a-zA-Z0-9-_\\.]+");
            } else if (c == '.') {
                stringBuilder.append("\\.");
            } else {
                stringBuilder.append(c);
            }
        }
        stringBuilder.append("$");
        return Pattern.compile(stringBuilder.toString());
    }

    public final void disable() {
        this.enabled = false;
        CProxyJNI.disableSSL();
    }

    public final boolean isHostAccelerated(String hostName) {
        if (this.enabled && this.sslContext != null) {
            // Answers from the cache before looking at any pattern. Both true and false results
            // are cached.
            if (this.hostCache.containsKey(hostName)) {
                return ((Boolean) this.hostCache.get(hostName)).booleanValue();
            }
            for (Pattern pattern : (List<Pattern>) this.hostPatterns) {
                // Matching uses the lowercased host, which fits the lowercased patterns.
                if (pattern.matcher(hostName.toLowerCase()).matches()) {
                    this.hostCache.put(hostName, Boolean.valueOf(true));
                    return true;
                }
            }
            this.hostCache.put(hostName, Boolean.valueOf(false));
            return false;
        }
        return false;
    }

    static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // Only a single X509TrustManager is accepted. Any other result throws
            // IllegalStateException, which is not caught here.
            if (trustManagers.length == 1 && (trustManagers[0] instanceof X509TrustManager)) {
                return (X509TrustManager) trustManagers[0];
            }
            throw new IllegalStateException(new StringBuilder("Unexpected default trust managers:").append(Arrays.toString(trustManagers)).toString());
        } catch (GeneralSecurityException e) {
            Logger.error("SSLAccelerator", "Failed to get system default TrustManager", e);
            // AssertionError is an Error, so it also passes through the constructor's catch of
            // Exception.
            throw new AssertionError();
        }
    }

    public final SSLSocketFactory getSocketFactory() {
        if (this.sslContext == null) {
            Logger.error("SSLAccelerator", "SSL Context is not initialized");
            return null;
        } else if (this.socketFactory != null) {
            return this.socketFactory;
        } else {
            // The fast path reads the field without a lock. initSocketFactory repeats the null
            // check under the lock, so two racing first calls assign the factory only once.
            initSocketFactory();
            return this.socketFactory;
        }
    }

    private synchronized void initSocketFactory() {
        if (this.socketFactory == null) {
            this.socketFactory = this.sslContext.getSocketFactory();
        }
    }
}
