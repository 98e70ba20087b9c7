/*
 * Two tests of SSL acceleration. The first starts the SDK with a SessionInit that lists TLS hosts
 * and a configuration generation. It checks host matching, the encoded storage of the four key and
 * certificate entries, and the trust manager. It also checks that HttpsURLConnection, OkHttp 3 and
 * OkHttp 2 get the accelerator's socket factory, and that a 503 or an SSL failure turns
 * acceleration off. The second runs SslInitTask repeatedly over the same app files and compares
 * the stored entries before and after each run, to see which ones each run made anew.
 */
package com.ixmelor.sdk;

import static com.ixmelor.sdk.SdkHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SSL acceleration of the portal's TLSHosts, and the certificate rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SslTest {
    /**
     * Prefix shared by the four entry file names; launch() strips it when reporting.
     */
    private static final String P = "com.ixmelor.ssl.";
    /**
     * The root and leaf keys and certificates kept as app-private files; stored() snapshots them
     * sorted by name.
     */
    private static final String[] ENTRIES =
            {P + "rootca.key", P + "rootca.certificate", P + "sslcert.key", P + "sslcert.certificate"};

    @Test
    public void tlsHostsAreAcceleratedUntilAnSslFailureOr503() throws Throwable {
        SdkHarness.portal("SessionInit", new JSONObject("{NProxyList:'127.0.0.1', EpochTime:0, ClientIP:'',"
                + " TLSHosts:'localhost,*.example.com', TLSConfigGeneration:3}"));
        SdkHarness.start(SdkHarness.KEY);
        SslAccelerator ssl = IxmelorManager.getInstance().sslManager;
        // Acceleration is set up in the background after start, so the test polls for up to 30 s.
        assertTrue(SdkHarness.waitFor(() -> ssl.isHostAccelerated("localhost"), 30000));
        assertTrue(ssl.isHostAccelerated("a.b.example.com"));
        assertFalse(ssl.isHostAccelerated("example.com"));

        assertEquals(3, ssl.keyManager.getGenNumber());
        for (String entry : ENTRIES) {
            // The files on disk hold no PEM text, while readEntry returns PEM, so each entry is
            // stored encoded and decoded on read.
            assertFalse(new String(Files.readAllBytes(app().getFileStreamPath(entry).toPath())).contains("-----BEGIN"));
            assertTrue(ssl.keyManager.readEntry(entry).startsWith("-----BEGIN"));
        }
        X509Certificate root = ssl.keyManager.readCertificate(P + "rootca.certificate");
        X509Certificate leaf = ssl.keyManager.readCertificate(P + "sslcert.certificate");
        // The leaf must chain to the generated root, or checkServerTrusted throws.
        ssl.trustManager.checkServerTrusted(new X509Certificate[]{leaf, root}, "RSA");
        List<X509Certificate> issuers = Arrays.asList(ssl.trustManager.getAcceptedIssuers());
        // More than one issuer is accepted, and the generated root is one of them.
        assertTrue(issuers.size() > 1 && issuers.contains(root));

        String https = "https://localhost:" + SdkHarness.httpsOrigin().getAddress().getPort();
        // An https URL aimed at a port that answers in plain HTTP, used to force an SSL failure.
        String plain = "https://localhost:" + plainTextPort();
        HttpURLConnection connection = (HttpURLConnection) new URL(https + "/tls").openConnection();
        assertTrue(connection instanceof MetricHttpsURLConnection);
        // Each client must hold the very same socket factory instance as the accelerator, not just
        // an equal one.
        assertSame(ssl.getSocketFactory(), ((MetricHttpsURLConnection) connection).getSSLSocketFactory());
        assertEquals(200, connection.getResponseCode());
        OkHttpClient ok3 = Ixmelor.createOkHttp3Client();
        assertSame(ssl.getSocketFactory(), ok3.sslSocketFactory());
        assertEquals("hello /tls3", ok3.newCall(ok3Get(https + "/tls3")).execute().body().string());
        com.squareup.okhttp.OkHttpClient ok2 = Ixmelor.createOkHttpClient();
        assertSame(ssl.getSocketFactory(), ok2.getSslSocketFactory());
        assertEquals(200, ok2.newCall(ok2Get(https + "/tls2")).execute().code());

        // Each case re-enables acceleration first. A 503 from the origin and a handshake failure
        // must each switch it off, through HttpURLConnection and through each OkHttp client.
        switchesOff(ssl, () -> assertEquals(503, ((HttpURLConnection) new URL(https + "/503").openConnection()).getResponseCode()));
        switchesOff(ssl, () -> assertThrows(SSLException.class,
                () -> ((HttpURLConnection) new URL(plain + "/x").openConnection()).getResponseCode()));
        switchesOff(ssl, () -> assertThrows(SSLException.class, () -> ok3.newCall(ok3Get(plain + "/x")).execute()));
        switchesOff(ssl, () -> assertEquals(503, ok2.newCall(ok2Get(https + "/503")).execute().code()));
    }

    private static okhttp3.Request ok3Get(String url) {
        return new okhttp3.Request.Builder().url(url).build();
    }

    private static com.squareup.okhttp.Request ok2Get(String url) {
        return new com.squareup.okhttp.Request.Builder().url(url).build();
    }

    // A port that answers anything, a TLS handshake too, with plain HTTP
    private static int plainTextPort() throws Exception {
        // Listens on loopback only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // One read takes whatever arrived, for example a TLS ClientHello, and the
                    // plain HTTP reply that follows can't be parsed by a TLS client; the loop ends
                    // only when accept or I/O throws.
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    // Turns acceleration back on, then the call (which also sees its failure) must turn it off
    private static void switchesOff(SslAccelerator ssl, ThrowingRunnable call) throws Throwable {
        // Setting enabled first means the assertions below prove that the call itself turned
        // acceleration off.
        ssl.enabled = true;
        call.run();
        assertFalse(ssl.enabled);
        assertFalse(ssl.isHostAccelerated("localhost"));
    }

    @Test
    public void certificatesAreMadeAgainOnlyWhenStaleOrRejected() throws Exception {
        // Each launch returns the entries it made anew; the first makes all four.
        System.loadLibrary("cproxy");
        // The native library is loaded above, because this test builds the accelerator without
        // starting the SDK.
        SslAccelerator ssl = new SslAccelerator(app());
        KeyManager keys = ssl.keyManager;
        assertEquals("rootca.certificate rootca.key sslcert.certificate sslcert.key", launch(ssl, 1, stored(keys), "localhost"));
        // Same generation and hosts make nothing anew.
        assertEquals("", launch(ssl, 1, stored(keys), "localhost"));
        // Generation 2 with a new host remakes only the leaf certificate, and the stored
        // generation rises to 2.
        assertEquals("sslcert.certificate", launch(ssl, 2, stored(keys), "new.example.org"));
        assertEquals(2, keys.getGenNumber());
        assertTrue(keys.readCertificate(P + "sslcert.certificate").getSubjectAlternativeNames().toString()
                .contains("new.example.org"));

        X509Certificate expired = expiredCertificate();
        // isCertificateValid rejects a certificate past its end date and rejects null.
        assertFalse(KeyManager.isCertificateValid(expired));
        assertFalse(KeyManager.isCertificateValid(null));
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(expired.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Map<String, String> before = stored(keys);
        put(P + "sslcert.certificate", pem);
        // An expired leaf certificate alone is remade.
        assertEquals("sslcert.certificate", launch(ssl, 2, before, "localhost"));
        before = stored(keys);
        put(P + "rootca.certificate", pem);
        // An expired root remakes the root certificate and also the leaf certificate.
        assertEquals("rootca.certificate sslcert.certificate", launch(ssl, 2, before, "localhost"));
        before = stored(keys);
        put(P + "sslcert.key", "not a key");
        // A leaf key that is not a key leads to all four entries being made again.
        assertEquals("rootca.certificate rootca.key sslcert.certificate sslcert.key", launch(ssl, 2, before, "localhost"));
        // After the native proxy's rejection the new root is the one trusted
        ssl.trustManager.checkServerTrusted(new X509Certificate[]{keys.readCertificate(P + "sslcert.certificate"),
                keys.readCertificate(P + "rootca.certificate")}, "RSA");
        // Once the entries are consistent, a further run makes nothing.
        assertEquals("", launch(ssl, 2, stored(keys), "localhost"));

        // Reading entries leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            keys.readEntry(P + "rootca.key");
        }
        // Across 50 reads the open descriptor count under /proc/self/fd must grow by fewer than
        // 25; the margin allows for unrelated descriptors.
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        // A key that can't be stored keeps the generation number, so the next launch makes it again
        File blocked = app().getFileStreamPath(P + "sslcert.key");
        // Replacing the key file with a directory makes writing that entry fail.
        assertTrue(blocked.delete() && blocked.mkdir());
        keys.generateCertificates(3, new String[]{"localhost"});
        // The generation stays 2 even though 3 was requested.
        assertEquals(2, keys.getGenNumber());
    }

    // A later launch over the same app files; returns the entries it made anew.
    private static String launch(SslAccelerator ssl, int generation, Map<String, String> before, String... hosts) {
        // Clearing enabled first lets the assertion prove that SslInitTask set it again.
        ssl.enabled = false;
        new SslInitTask(ssl, generation, hosts).run();
        assertTrue(ssl.enabled);
        // Keeps the entries whose decoded text differs from the snapshot and strips the prefix.
        // The TreeMap order gives results such as "rootca.certificate sslcert.certificate", and ""
        // when nothing changed.
        return stored(ssl.keyManager).entrySet().stream().filter(e -> !e.getValue().equals(before.get(e.getKey())))
                .map(e -> e.getKey().substring(P.length())).collect(Collectors.joining(" "));
    }

    private static Map<String, String> stored(KeyManager keys) {
        Map<String, String> entries = new TreeMap<>();
        for (String entry : ENTRIES) {
            // String.valueOf turns a null entry into the text null, so a missing entry still
            // compares.
            entries.put(entry, String.valueOf(keys.readEntry(entry)));
        }
        return entries;
    }

    private static void put(String entry, String text) throws Exception {
        try (OutputStream out = app().openFileOutput(entry, 0)) {
            // Encrypting with the same CryptoProvider makes a planted entry stored the same way as
            // a generated one.
            out.write(CryptoProvider.getInstance(app()).encrypt(text.getBytes()));
        }
    }

    private static X509Certificate expiredCertificate() throws Exception {
        Path store = Files.createTempDirectory("expired").resolve("store.p12");
        // keytool makes an EC key pair whose one-day validity began two days ago, so the
        // certificate is already expired; the process must exit with 0.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "a", "-dname", "CN=a",
                "-startdate", "-2d", "-validity", "1", "-storetype", "PKCS12", "-storepass", "changeit",
                "-keystore", store.toString()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) keyStore.getCertificate("a");
    }
}
