/*
 * Stand-in for the SDK's portal service (the vendor's HTTPS configuration and statistics
 * endpoint), not the vendor's code: a small HTTPS server on the JDK's com.sun.net.httpserver,
 * bound to 127.0.0.1, for tests. It serves
 *   POST /sdk/init         form-encoded body; needs an Authorization header and a non-empty
 *                          ClientKey, else 403; answers 200 with the configuration JSON, with
 *                          SessionInit.EpochTime set to now (seconds) and SessionInit.ClientIP
 *                          to the caller's address
 *   POST /sdk/initstats    gzip JSON report; needs Authorization (else 403); answers 204
 *   POST /sdk/requeststats same as initstats
 * and 404 for anything else. Accepted bodies are kept in initRequests, initStats, requestStats.
 *
 * Keystore: PKCS12 file from system property portal.store (default target/portal.p12), password
 * changeit, e.g.
 *   keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias portal -dname CN=localhost
 *     -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -storepass changeit -keystore target/portal.p12
 * In tests: Portal p = Portal.start(0, json); ... p.base() ... p.stop();
 * Standalone (JDK only): java stubs/portal/Portal.java PORT CONFIG_FILE
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Configuration JSON served by /sdk/init; tests may replace it. */
    public volatile String config;
    /** Milliseconds the init answer waits, as a slow network would; tests may set it. */
    public volatile long initDelayMillis;
    /** Raw form bodies of accepted init requests. */
    public final List<String> initRequests = new CopyOnWriteArrayList<>();
    /** Gunzipped JSON text of each accepted init-stats report. */
    public final List<String> initStats = new CopyOnWriteArrayList<>();
    /** Gunzipped JSON text of each accepted request-stats report. */
    public final List<String> requestStats = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final ExecutorService executor;

    private Portal(HttpsServer server, ExecutorService executor, String config) {
        this.server = server;
        this.executor = executor;
        this.config = config;
    }

    /** Starts a portal on 127.0.0.1:port (0 picks a free port) serving configJson. */
    public static Portal start(int port, String configJson) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.store", "target/portal.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Portal portal = new Portal(server, executor, configJson);
        server.createContext("/", portal::handle);
        server.start();
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "https://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static String readConfig(String path) throws IOException {
        return Files.readString(Path.of(path), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (post && path.equals("/sdk/init")) {
                String form = new String(raw, StandardCharsets.UTF_8);
                String clientKey = formParam(form, "ClientKey");
                if (auth == null || clientKey == null || clientKey.isEmpty()) {
                    System.out.println("portal: init refused (Authorization " + (auth != null) + ", ClientKey " + clientKey + ")");
                    send(ex, 403, "text/plain", "forbidden");
                    return;
                }
                initRequests.add(form);
                try {
                    Thread.sleep(initDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                String body = config
                        .replaceAll("\"EpochTime\"\\s*:\\s*-?\\d+", "\"EpochTime\": " + System.currentTimeMillis() / 1000)
                        .replaceAll("\"ClientIP\"\\s*:\\s*\"[^\"]*\"", Matcher.quoteReplacement("\"ClientIP\": \"" + ip + "\""));
                System.out.println("portal: init from " + ip + ", ClientKey " + clientKey);
                send(ex, 200, "application/json", body);
            } else if (post && (path.equals("/sdk/initstats") || path.equals("/sdk/requeststats"))) {
                boolean init = path.equals("/sdk/initstats");
                if (auth == null) {
                    System.out.println("portal: " + path + " refused (no Authorization)");
                    send(ex, 403, "text/plain", "forbidden");
                    return;
                }
                String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                byte[] data = enc != null && enc.equalsIgnoreCase("gzip")
                        ? new GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes() : raw;
                String text = new String(data, StandardCharsets.UTF_8);
                (init ? initStats : requestStats).add(text);
                System.out.println("portal: " + (init ? "init" : "request") + " stats: " + data.length + " bytes");
                ex.sendResponseHeaders(204, -1);
            } else {
                System.out.println("portal: " + ex.getRequestMethod() + " " + path + " not found");
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("portal: error " + e);
            throw e;
        }
    }

    private static String formParam(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/portal/Portal.java PORT CONFIG_FILE");
            System.exit(2);
        }
        Portal portal = start(Integer.parseInt(args[0]), readConfig(args[1]));
        System.out.println("portal listening on " + portal.base() + " (config " + args[1] + ")");
    }
}
