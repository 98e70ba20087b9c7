/*
 * Combines several X509TrustManagers. A check tries each manager in list order and stops at the
 * first that accepts. The accepted issuers are gathered from all of them. setTrustManagers swaps
 * the list as a whole.
 */
package com.ixmelor.sdk;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when any of its trust managers does, asked in list order.
 */
public final class IxmelorTrustManager implements X509TrustManager {
    /**
     * Only ever replaced, never changed in place, so a check already iterating keeps the list it
     * started with; while the list is empty every check fails.
     */
    private volatile List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    public IxmelorTrustManager(SslAccelerator accelerator) {
    }

    /**
     * Copies the given list, so later changes by the caller do not reach this manager.
     */
    public void setTrustManagers(List list) {
        this.trustManagers = new ArrayList<X509TrustManager>(list);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    /**
     * With [A rejects, B accepts] the chain is trusted; with [A rejects with e1, B rejects with
     * e2] e2 is thrown, since only the last failure is kept.
     */
    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                if (server) {
                    trustManager.checkServerTrusted(chain, authType);
                } else {
                    trustManager.checkClientTrusted(chain, authType);
                }
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers are appended in list order, and duplicates across managers are kept.
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
