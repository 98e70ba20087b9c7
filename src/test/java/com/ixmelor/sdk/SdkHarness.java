package com.ixmelor.sdk;

import android.app.Application;
import android.os.Build;

import com.ixmelor.api.Ixmelor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import portal.Portal;

/**
 * Plays the host: a device of API 25, the portal stand-in on this machine and an origin named
 * localhost. Each test class that starts the SDK runs in a JVM of its own.
 */
public final class SdkHarness {
    public static final String KEY = "0123456789abcdef";
    /**
     * Set by the first portal() call and null until then, so stat and the origin helpers fail if
     * used earlier.
     */
    public static Portal portal;
    public static HttpServer origin;
    // "METHOD path X-Forwarded-For body" of each request the origin served
    public static final List<String> originRequests = new CopyOnWriteArrayList<>();

    /**
     * Starts the portal (once per JVM) serving config.json with the given keys replaced, and
     * points the SDK at it. Also starts the origin.
     */
    public static Portal portal(Object... keysAndValues) throws Exception {
        // Makes the code under test see API level 25 in Build.VERSION.SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        JSONObject config = new JSONObject(Portal.readConfig("stubs/portal/config.json"));
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only the first call starts servers; later calls swap the served configuration in place,
        // so the portal base URL and origin port stay the same for the whole JVM.
        if (portal == null) {
            // Port 0 lets the system pick a free port; the portal's base URL is then published in
            // the ixmelor.portal system property.
            portal = Portal.start(0, config.toString());
            System.setProperty("ixmelor.portal", portal.base());
            origin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            origin.createContext("/", SdkHarness::serve);
            origin.setExecutor(Executors.newCachedThreadPool());
            origin.start();
        } else {
            portal.config = config.toString();
        }
        return portal;
    }

    /**
     * Records each request, holds paths starting with /slow for 2 s, and answers "hello " plus the
     * path: GET /tls3 gets "hello /tls3". Paths starting with /503 get status 503, and every other
     * path gets 200.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // A missing X-Forwarded-For header concatenates as the text null.
        originRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("X-Forwarded-For") + " " + body);
        if (exchange.getRequestURI().getPath().startsWith("/slow")) {
            sleep(2000);
        }
        byte[] answer = ("hello " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count of the answer, which must match what is
        // written next.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/503") ? 503 : 200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * An HTTPS origin on localhost answering like the plain one, with the portal's certificate.
     */
    public static HttpsServer httpsOrigin() throws Exception {
        // Opens the PKCS12 store named by the portal.store system property with password changeit;
        // without that property or file this throws.
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.store"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // With only key managers given, the server presents the store's key, and the default trust
        // managers and random source fill the rest.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", SdkHarness::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String originUrl(String path) {
        // Always points at the plain origin, so portal() must have run first.
        return "http://localhost:" + origin.getAddress().getPort() + path;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Ixmelor.initialize with the application context, waiting for its callback.
     */
    public static void start(String key) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(app(), key, done::countDown);
        // Fails after 30 s instead of hanging when the callback never comes.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("initialize did not call back");
        }
    }

    /**
     * Checks the condition before each 50 ms sleep. It returns true as soon as the condition
     * holds, and false only once the deadline has passed with the condition still false.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * The first request-metrics record (not the native proxy's) that reached the portal for the
     * path, waiting up to 10 s.
     */
    public static JSONObject stat(String path) throws Exception {
        return stat(path, false);
    }

    /**
     * Each pass rescans every batch the portal has received, from the first one. Each batch is a
     * JSON object with a requests array. A record without cproxy_metric throws JSONException, and
     * after 10 s with no match an AssertionError is thrown.
     */
    public static JSONObject stat(String path, boolean cproxyMetric) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String batch : portal.requestStats) {
                org.json.JSONArray requests = new JSONObject(batch).getJSONArray("requests");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject record = requests.getJSONObject(i);
                    if (path.equals(record.optString("path")) && record.getBoolean("cproxy_metric") == cproxyMetric) {
                        return record;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no metrics for " + path);
    }

    public static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(originUrl(path)).openConnection();
        // getResponseCode sends the request and reading the whole body completes it; for status
        // 400 or above getInputStream throws, so this helper suits only paths answered with 200.
        connection.getResponseCode();
        readAll(connection.getInputStream());
        connection.disconnect();
        return connection;
    }

    public static boolean proxied(String url) {
        // Looks only at the first proxy in the selector's list: type HTTP means the URL is
        // proxied, DIRECT means it is not.
        return ((Proxy) ProxySelector.getDefault().select(URI.create(url)).get(0)).type() == Proxy.Type.HTTP;
    }

    // Leaves a cache file behind, as an earlier launch with EnableCachingResponse would.
    public static void writeCache(IxmelorConfig config) throws Exception {
        config.cacheWritten = true;
        // Mode 0 is MODE_PRIVATE, which replaces any earlier cache file.
        try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("com.ixmelor.CachedConfigFile", 0))) {
            out.writeObject(config);
        }
    }

    public static IxmelorConfig readCache() {
        // Any failure, including a missing file, returns null, which the tests read as no cache.
        try (ObjectInputStream in = new ObjectInputStream(app().openFileInput("com.ixmelor.CachedConfigFile"))) {
            return (IxmelorConfig) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream and leaves closing the stream to the caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
