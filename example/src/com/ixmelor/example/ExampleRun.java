/*
 * Hosts the example under Robolectric: it sets API level 25 and starts the portal stub. Unless
 * example.url is already set, it also starts a local origin. It publishes their addresses as
 * system properties, then creates ExampleApp and waits for its requests.
 */
package com.ixmelor.example;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import portal.Portal;

/** The example's host (run by -Pexample only): a device of API 25, the portal and an origin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        // Port 0 lets the system pick a free port, and the portal base goes into ixmelor.portal
        // before the app is created, since SdkConfig reads it on every call.
        System.setProperty("ixmelor.portal", Portal.start(0, Portal.readConfig("stubs/portal/config.json")).base());
        // An unset property and an empty one both start the local origin.
        if (System.getProperty("example.url", "").isEmpty()) {
            HttpServer origin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            origin.createContext("/", exchange -> {
                // Each response echoes the request path, e.g. "hello from the origin, /" for the
                // root.
                byte[] body = ("hello from the origin, " + exchange.getRequestURI()).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            origin.start();
            System.setProperty("example.url", "http://localhost:" + origin.getAddress().getPort() + "/");
        }
        RuntimeEnvironment.getApplication(); // creates ExampleApp and runs its onCreate, as at launch
        // Waits at most 60 seconds for ExampleApp to end its requests or report a refused key.
        ExampleApp.done.await(60, TimeUnit.SECONDS);
    }
}
