/*
 * Prepares SSL termination in a fixed order, with the SslAccelerator's lock held for the first
 * part. It registers host patterns, checks the stored certificates against the requested
 * generation number and their validity dates, and regenerates them if needed. It then installs a
 * trust manager list that puts the stored root CA ahead of the system defaults. Outside the lock,
 * it passes the server key and certificate to CProxyJNI.enableSSL. If the native side returns a
 * code from 100 to 105, all four entries are deleted, regenerated and trusted again, and enabling
 * is retried once. Only a final return of 0 sets accelerator.enabled.
 */
package com.ixmelor.sdk;

import android.text.TextUtils;

import com.ixmelor.cproxy.CProxyJNI;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslInitTask implements Runnable {
    final int genNumber;
    final String[] hosts;
    final SslAccelerator accelerator;

    public SslInitTask(SslAccelerator sslAccelerator, int genNumber, String[] hosts) {
        this.accelerator = sslAccelerator;
        this.genNumber = genNumber;
        this.hosts = hosts;
    }

    @Override
    public final void run() {
        int enable;
        synchronized (this.accelerator) {
            Logger.info("SSLAccelerator",
                    new StringBuilder("Initializing SSL Acceleration with genNumber: ").append(this.genNumber).append(", hosts: ").append(TextUtils.join(",", this.hosts)).toString());
            KeyManager keyManager = this.accelerator.keyManager;
            try {
                // Creates the CryptoProvider before the reads below. A failure is only logged and
                // setup continues, so the reads and writes that follow report their own errors.
                CryptoProvider.getInstance(keyManager.context);
            } catch (Exception e) {
                Logger.error("KeyManager", "Failed to initialize KeyManager", e);
            }
            for (String host : this.hosts) {
                // Patterns are registered before any certificate work. isHostAccelerated still
                // returns false for them until enabled is set at the end.
                this.accelerator.hostPatterns.add(SslAccelerator.toHostPattern(host));
            }
            Logger.info("KeyManager", "Checking for valid certificates");
            boolean certificatesValid;
            // For example, a stored generation of 3 with a requested generation of 4 forces
            // regeneration without reading any entry. Any missing or unreadable entry also forces
            // it.
            if (this.genNumber != keyManager.getGenNumber()) {
                certificatesValid = false;
            } else if (keyManager.readEntry("com.ixmelor.ssl.rootca.key") == null) {
                certificatesValid = false;
            } else if (keyManager.readEntry("com.ixmelor.ssl.rootca.certificate") == null) {
                certificatesValid = false;
            } else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.key") == null) {
                certificatesValid = false;
            } else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate") == null) {
                certificatesValid = false;
            } else {
                certificatesValid = true;
                if (!KeyManager.isCertificateValid(keyManager.readCertificate("com.ixmelor.ssl.sslcert.certificate"))) {
                    Logger.info("KeyManager", "SSL Certificate is not valid, will regenerate");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                    certificatesValid = false;
                }
                // An invalid root CA deletes both certificate files, while the keys are kept.
                // generateCertificates then receives the existing keys and a null root
                // certificate.
                if (!KeyManager.isCertificateValid(keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate"))) {
                    Logger.info("KeyManager", "CA Certificate is not valid, will regenerate");
                    keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                    certificatesValid = false;
                }
            }
            if (!certificatesValid) {
                // generateCertificates logs its failures instead of throwing, so setup continues
                // even if no new files were written.
                this.accelerator.keyManager.generateCertificates(this.genNumber, this.hosts);
            }
            try {
                Logger.info("SSLAccelerator", "Initializing Ixmelor Trust Manager");
                X509Certificate certificate = this.accelerator.keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate");
                // If the root certificate cannot be read, certificate is null and this call throws
                // NullPointerException. The catch below logs it, and the trust managers stay as
                // they were.
                String name = certificate.getSubjectX500Principal().getName();
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) gives an empty in-memory keystore. The root certificate is stored
                // under its subject name as the alias.
                keyStore.load(null);
                keyStore.setCertificateEntry(name, certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(keyStore);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Trust the own root CA first, then the system defaults
                ArrayList list = new ArrayList();
                // The list order puts the stored root CA first and the system default trust
                // manager second.
                list.add((X509TrustManager) trustManagers[0]);
                list.add(SslAccelerator.getSystemTrustManager());
                this.accelerator.trustManager.setTrustManagers(list);
            } catch (Exception e) {
                Logger.error("SSLAccelerator", "Failed to initialize Ixmelor TrustManager", e);
            }
        }
        Logger.info("SSLAccelerator", "Enabling SSL Termination");
        // Runs after the lock is released. An entry that cannot be read is passed to the native
        // call as null.
        enable = CProxyJNI.enableSSL(this.accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.key"), this.accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));
        // Errors 100..105 mean the certificate was rejected; regenerate everything and retry once
        if (enable >= 100 && enable <= 105) {
            // For example, code 103 triggers full regeneration and one retry, while a code such as
            // 7 skips straight to the error log. All four entries are deleted first, so
            // genKeysAndCerts receives null for every stored input.
            Logger.warn("SSLAccelerator",
                    new StringBuilder("CProxy didn't accept the SSL Certificate, will regenerate all of them, CPX error: ").append(enable).toString());
            KeyManager keyManager = this.accelerator.keyManager;
            keyManager.deleteEntry("com.ixmelor.ssl.rootca.key");
            keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");
            keyManager.deleteEntry("com.ixmelor.ssl.sslcert.key");
            keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
            keyManager.generateCertificates(this.genNumber, this.hosts);
            try {
                // The trust manager still holds the deleted root CA; trust the new one instead.
                X509Certificate certificate = keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null);
                keyStore.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(keyStore);
                ArrayList list = new ArrayList();
                list.add((X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
                list.add(SslAccelerator.getSystemTrustManager());
                this.accelerator.trustManager.setTrustManagers(list);
            } catch (Exception e) {
                Logger.error("SSLAccelerator", "Failed to initialize Ixmelor TrustManager", e);
            }
            // The retry's result is final. A second code in the range 100 to 105 is not retried
            // again and is reported as an error below.
            enable = CProxyJNI.enableSSL(this.accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.key"), this.accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));
        }
        // A nonzero result leaves enabled unchanged. A zero result sets it to true, which lets
        // isHostAccelerated start matching hosts.
        if (enable != 0) {
            Logger.error("SSLAccelerator", new StringBuilder("Failed to enable SSL termination, CPX error: ").append(enable).toString());
        } else {
            this.accelerator.enabled = true;
        }
    }
}
