/*
 * Shows a host app starting the SDK in onCreate and then sending one GET to the same URL through
 * each client: HttpURLConnection, the SDK's OkHttp3 client, a Retrofit service and the OkHttp2
 * client. It prints each status and the first line of each body. The key and target URL come from
 * system properties, and the requests run from the callback given to initialize.
 */
package com.ixmelor.example;

import android.app.Application;

import com.ixmelor.api.Ixmelor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/** A host app's use of the SDK: start it, then one GET through each kind of client. */
public class ExampleApp extends Application {
    /**
     * Counted down by fetch's finally block or by a refused key, so whoever waits on it is
     * released on either path.
     */
    public static final CountDownLatch done = new CountDownLatch(1);

    interface Service {
        @GET
        Call<ResponseBody> get(@Url String url);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An app would carry these as constants; here the host passes them in.
        String key = System.getProperty("example.key"), url = System.getProperty("example.url");
        try {
            Ixmelor.initialize(getApplicationContext(), key, () -> fetch(url));
        } catch (IllegalArgumentException e) {
            System.out.println("Ixmelor refused the key: " + e);
            done.countDown();
        }
    }

    static void fetch(String url) {
        try {
            System.out.println("Ixmelor: authenticated=" + Ixmelor.isAuthenticated() + " initialized="
                    + Ixmelor.isInitialized() + " accelerated=" + Ixmelor.isAccelerated());
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for status 400 and above, so those codes read the error stream
            // instead.
            print("HttpURLConnection", c.getResponseCode(), c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
            okhttp3.Response r3 = Ixmelor.createOkHttp3Client()
                    .newCall(new okhttp3.Request.Builder().url(url).build()).execute();
            print("OkHttp3", r3.code(), r3.body().byteStream());
            retrofit2.Response<ResponseBody> r = Ixmelor.createRetrofit(new URL(new URL(url), "/").toString())
                    .create(Service.class).get(url).execute();
            // body() is null for an unsuccessful response, so the error body is read then.
            print("Retrofit", r.code(), (r.isSuccessful() ? r.body() : r.errorBody()).byteStream());
            com.squareup.okhttp.Response r2 = Ixmelor.createOkHttpClient()
                    .newCall(new com.squareup.okhttp.Request.Builder().url(url).build()).execute();
            print("OkHttp2", r2.code(), r2.body().byteStream());
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        } finally {
            done.countDown();
        }
    }

    static void print(String client, int code, InputStream body) throws Exception {
        // Reads only the first line, as UTF-8, and closing the reader also closes the response
        // stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(body, "UTF-8"))) {
            System.out.println(client + ": " + code + " " + in.readLine());
        }
    }
}
