/*
 * Keeps the TLS material for SSL termination as files in app-private storage: root CA key and
 * certificate, and server key and certificate. Each file is encrypted through CryptoProvider on
 * write and decrypted on read. generateCertificates passes the current entries to
 * CProxyJNI.genKeysAndCerts, writes back what it returns and saves a generation number in shared
 * preferences. SslInitTask compares that number through getGenNumber to decide on regeneration.
 * readEntry and readCertificate log failures and return null, so callers treat null as a missing
 * or unreadable entry.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public final class KeyManager {
    Context context;

    public KeyManager(Context context) {
        this.context = context;
    }

    /**
     * Exceptions are logged, not thrown. The gen number is saved only if nothing above threw, so a
     * failed writeEntry leaves it unchanged.
     */
    public final synchronized void generateCertificates(int genNumber, String[] hosts) {
        try {
            Logger.info("KeyManager", "Generating certificates");
            String rootKey = readEntry("com.ixmelor.ssl.rootca.key");
            String rootCertificate = readEntry("com.ixmelor.ssl.rootca.certificate");
            String sslKey = readEntry("com.ixmelor.ssl.sslcert.key");
            // Any entry that could not be read is passed as null. Going by the writes below, the
            // result holds the server key at [0], the root key at [1], the server certificate at
            // [2] and the root certificate at [3].
            String[] keysAndCerts = CProxyJNI.genKeysAndCerts(hosts, sslKey, rootKey, null, rootCertificate);
            writeEntry("com.ixmelor.ssl.sslcert.key", keysAndCerts[0]);
            writeEntry("com.ixmelor.ssl.sslcert.certificate", keysAndCerts[2]);
            // Root entries are overwritten only when the native call returns them. When it returns
            // null for them, the stored CA files are left as they are.
            if (keysAndCerts[1] != null) {
                writeEntry("com.ixmelor.ssl.rootca.key", keysAndCerts[1]);
            }
            if (keysAndCerts[3] != null) {
                writeEntry("com.ixmelor.ssl.rootca.certificate", keysAndCerts[3]);
            }
            SharedPreferences.Editor edit = this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).edit();
            edit.putInt("com.ixmelor.keys.gen_number", genNumber);
            // commit writes synchronously, so a getGenNumber call made right after this method
            // returns sees the new number.
            edit.commit();
            Logger.info("KeyManager", "Certificate generation completed");
        } catch (Exception e) {
            Logger.error("KeyManager", "Failed to generate certificates", e);
        }
    }

    /**
     * checkValidity compares the current time with the certificate's validity window. A null
     * certificate, as readCertificate returns on any failure, also counts as invalid.
     */
    static boolean isCertificateValid(X509Certificate x509Certificate) {
        if (x509Certificate == null) {
            return false;
        }
        try {
            x509Certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            Logger.info("KeyManager", "Certificate is expired");
            return false;
        } catch (CertificateNotYetValidException e2) {
            Logger.info("KeyManager", "Certificate is not yet valid");
            return false;
        }
    }

    public final int getGenNumber() {
        // Returns 0 when no generation has been saved yet.
        return this.context.getSharedPreferences("com.ixmelor.shared_preferences", Context.MODE_PRIVATE).getInt("com.ixmelor.keys.gen_number", 0);
    }

    final String readEntry(String key) {
        // Reads the whole file into memory one byte at a time, decrypts it and decodes it with the
        // platform default charset. A missing file or a failed decryption is logged and yields
        // null.
        try (FileInputStream in = this.context.openFileInput(key)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int read = in.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            return new String(CryptoProvider.getInstance(this.context).decrypt(byteArrayOutputStream.toByteArray()));
        } catch (Exception e) {
            Logger.error("KeyManager", new StringBuilder("Failed to get entry for '").append(key).append("'").toString(), e);
            return null;
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file. getBytes uses the same default charset that
     * readEntry decodes with.
     */
    private void writeEntry(String key, String value) throws Exception {
        try {
            byte[] encrypted = CryptoProvider.getInstance(this.context).encrypt(value.getBytes());
            try (FileOutputStream out = this.context.openFileOutput(key, Context.MODE_PRIVATE)) {
                out.write(encrypted);
                out.flush();
            }
        } catch (Exception e) {
            Logger.error("KeyManager", new StringBuilder("Failed to set entry for '").append(key).append("'").toString(), e);
            throw e;
        }
    }

    final void deleteEntry(String fileName) {
        // The boolean that deleteFile returns is ignored, so deleting an entry that does not exist
        // does nothing.
        this.context.deleteFile(fileName);
    }

    final X509Certificate readCertificate(String fileName) {
        try {
            String entry = readEntry(fileName);
            if (entry != null) {
                // The decrypted text is re-encoded as UTF-8 and parsed as an X.509 certificate. A
                // parse error is logged, and the method falls through to return null.
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(entry.getBytes("UTF-8")));
            }
        } catch (Exception e) {
            Logger.error("KeyManager", new StringBuilder("Failed to get Certificate for '").append(fileName).append("'").toString(), e);
        }
        return null;
    }
}
