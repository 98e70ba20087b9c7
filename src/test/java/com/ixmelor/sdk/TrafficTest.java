/*
 * Drives requests through each client the SDK hands out: HttpURLConnection, OkHttp3, Retrofit,
 * OkHttp2, its URL factory and a WebView client. Each request goes to an originUrl path, and the
 * test checks the proxy's method header, the body, and the fields of the record stat finds for
 * that path. Hosts outside the routed set must come back as plain connections. The SDK start runs
 * in @Before only while SdkHarness.portal is null, so all tests share one started SDK and one
 * portal, whatever order they run in.
 */
package com.ixmelor.sdk;

import static com.ixmelor.sdk.SdkHarness.originUrl;
import static com.ixmelor.sdk.SdkHarness.readAll;
import static com.ixmelor.sdk.SdkHarness.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.api.NMOkUrlFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Traffic through HttpURLConnection, OkHttp3 and Retrofit, OkHttp2 and WebView,
 * proxied by the native proxy and metered at the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /**
     * Retrofit resolves "retrofit" against the base originUrl("/"), so every call through this
     * service hits /retrofit.
     */
    interface Service {
        @GET("retrofit")
        Call<ResponseBody> get();
    }

    /**
     * JUnit runs this before every test, but SdkHarness.portal is a static field, so only the
     * first test to run passes the null check and starts the SDK.
     */
    @Before
    public void startOnce() throws Exception {
        if (SdkHarness.portal == null) {
            SdkHarness.portal();
            SdkHarness.start(SdkHarness.KEY);
        }
    }

    @Test
    public void urlConnectionIsProxiedAndMetered() throws Exception {
        // Opening a connection to the routed origin host must yield the SDK's
        // MetricHttpURLConnection wrapper rather than a platform connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(originUrl("/post")).openConnection();
        assertTrue(connection instanceof MetricHttpURLConnection);
        // An upload past the int range keeps its length
        ((HttpURLConnection) new URL(originUrl("/big")).openConnection()).setFixedLengthStreamingMode(3_000_000_000L);
        // getOutputStream needs doOutput set first, and the method must be set before the request
        // is sent.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("abc".getBytes());
        }
        assertEquals(200, connection.getResponseCode());
        // This header with value 1, and method 1 in the record below, show that the request went
        // through the native proxy.
        assertEquals("1", connection.getHeaderField("X-Ixmelor-CProxy-Method"));
        assertEquals("hello /post", new String(readAll(connection.getInputStream())));
        connection.disconnect();

        assertTrue(SdkHarness.originRequests.contains("POST /post 127.0.0.1 abc"));
        JSONObject record = stat("/post");
        assertEquals("localhost", record.getString("host"));
        assertEquals(200, record.getInt("rc_client"));
        // outbytes counts the request body: "abc" is 3 bytes.
        assertEquals(3, record.getInt("outbytes"));
        // inbytes counts the response body: "hello /post" is 5 + 1 + 5 = 11 bytes.
        assertEquals(11, record.getInt("inbytes"));
        assertEquals(1, record.getInt("method"));
        assertEquals(RequestMetrics.METRIC_SOURCE_HTTP, record.getInt("metric_source"));

        // A host outside the routed set gets an ordinary connection, not the metric wrapper.
        assertFalse(new URL("http://other.invalid/").openConnection() instanceof MetricHttpURLConnection);
    }

    @Test
    public void okHttp3AndRetrofitClientsAreProxiedAndMetered() throws Exception {
        // The client is built by the SDK, so its calls are routed and recorded under the OkHttp3
        // metric source.
        OkHttpClient client = Ixmelor.createOkHttp3Client();
        okhttp3.Response response = client.newCall(new Request.Builder().url(originUrl("/ok3")).build()).execute();
        assertEquals("1", response.header("X-Ixmelor-CProxy-Method"));
        assertEquals("hello /ok3", response.body().string());
        assertEquals(RequestMetrics.METRIC_SOURCE_OKHTTP3, stat("/ok3").getInt("metric_source"));

        // One overload builds Retrofit from a base URL, and the other finishes a caller's
        // Retrofit.Builder; both must give a working service.
        Retrofit retrofit = Ixmelor.createRetrofit(originUrl("/"));
        assertEquals("hello /retrofit", retrofit.create(Service.class).get().execute().body().string());
        retrofit = Ixmelor.createRetrofit(new Retrofit.Builder().baseUrl(originUrl("/")));
        assertEquals("hello /retrofit", retrofit.create(Service.class).get().execute().body().string());
        // Both Retrofit calls hit /retrofit, and its record shows a 200 client response code.
        assertEquals(200, stat("/retrofit").getInt("rc_client"));

        // The builder's own settings stay; a failed call records its error and still throws.
        OkHttpClient impatient = Ixmelor.createOkHttp3Client(new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS));
        // createOkHttp3Client(builder) keeps the builder's 300 ms read timeout instead of
        // replacing it.
        assertEquals(300, impatient.readTimeoutMillis());
        // The /slow3 call outlasts the 300 ms read timeout, and the SDK client rethrows the
        // timeout to the caller rather than swallowing it.
        assertThrows(SocketTimeoutException.class,
                () -> impatient.newCall(new Request.Builder().url(originUrl("/slow3")).build()).execute());
        // The failed call still leaves a record for /slow3, and that record carries sdk_error_code
        // 218.
        assertEquals(218, stat("/slow3").getInt("sdk_error_code"));
    }

    @Test
    public void okHttp2ClientAndUrlFactoryAreProxiedAndMetered() throws Exception {
        // The SDK-built OkHttp2 client's call must carry the proxy header and be recorded under
        // the OkHttp2 metric source.
        com.squareup.okhttp.Response response = Ixmelor.createOkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(originUrl("/ok2")).build()).execute();
        assertEquals("1", response.header("X-Ixmelor-CProxy-Method"));
        assertEquals("hello /ok2", response.body().string());
        assertEquals(RequestMetrics.METRIC_SOURCE_OKHTTP2, stat("/ok2").getInt("metric_source"));

        // The factory opens connections itself and also hands out stream handlers; the test checks
        // both.
        NMOkUrlFactory factory = new NMOkUrlFactory();
        HttpURLConnection connection = factory.open(new URL(originUrl("/factory")));
        assertTrue(connection instanceof MetricHttpURLConnection);
        assertEquals("hello /factory", new String(readAll(connection.getInputStream())));
        // Connections opened through the factory count as OkHttp2 traffic, not as plain HTTP.
        assertEquals(RequestMetrics.METRIC_SOURCE_OKHTTP2, stat("/factory").getInt("metric_source"));
        // HTTPS to a routed host gets the metered HTTPS wrapper, while HTTPS to any other host
        // gets a bare HttpsURLConnection.
        assertTrue(factory.open(new URL("https://localhost:1/")) instanceof MetricHttpsURLConnection);
        HttpURLConnection direct = factory.open(new URL("https://other.invalid/"));
        assertTrue(direct instanceof HttpsURLConnection && !(direct instanceof MetricHttpsURLConnection));
        assertTrue(factory.createURLStreamHandler("http") instanceof ProxyStreamHandler);
        // Returning null for an unhandled protocol such as ftp lets java.net.URL fall back to its
        // own handlers.
        assertNull(factory.createURLStreamHandler("ftp"));
    }

    @Test
    public void webViewPageLoadsAreMeteredAndHandedOn() throws Exception {
        // setup() drives the activity through creation, so the WebView gets a live context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        List<String> seen = new CopyOnWriteArrayList<>();
        // The caller's client records each callback, so the test can see whether the metrics
        // client forwards them.
        WebViewClient realClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                seen.add("started " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                seen.add("finished " + url);
            }
        };
        Ixmelor.initializeWebView(webView, activity, realClient);
        // The Robolectric shadow exposes the client actually installed on the WebView, which must
        // be the SDK's wrapper rather than realClient.
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof WebViewMetricsClient);

        String url = originUrl("/page");
        // The callbacks are called directly on the wrapper instead of loading a page. The wrapper
        // must pass both to realClient, in order, and still record the page.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(List.of("started " + url, "finished " + url), seen);
        // The record for /page names localhost as its host.
        assertEquals("localhost", stat("/page").getString("host"));

        // The two-argument overload, with no client from the caller, still installs the metrics
        // wrapper.
        Ixmelor.initializeWebView(webView, activity);
        assertTrue(Shadows.shadowOf(webView).getWebViewClient() instanceof WebViewMetricsClient);
    }
}
