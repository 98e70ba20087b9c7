/*
 * Starts the SDK and reports a Wi-Fi connection through a connectivity broadcast. It checks that
 * the next request's metrics carry that network type and subtype. It then stops the native proxy
 * and waits for the health check to start it again and for the default proxy selector to point at
 * its new port.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Network changes and the health check keep the local proxy usable.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHealthTest {
    private static final String LOCAL = "http://localhost:1/";

    /**
     * Returns the port the default selector would use for a local URL, or 0 when it picks a proxy
     * with no address, as a direct connection has.
     */
    private static int selectedPort() {
        Proxy proxy = (Proxy) ProxySelector.getDefault().select(URI.create(LOCAL)).get(0);
        return proxy.address() == null ? 0 : ((InetSocketAddress) proxy.address()).getPort();
    }

    @Test
    public void networkChangesAndTheHealthCheckKeepTheProxyUsable() throws Exception {
        SdkHarness.portal();
        SdkHarness.start(SdkHarness.KEY);
        ConnectivityManager connectivity = SdkHarness.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SdkHarness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling it makes the receiver see the
        // change before the request is sent.
        shadowOf(Looper.getMainLooper()).idle();

        SdkHarness.get("/wifi");
        assertEquals(NetworkType.WIFI.value, SdkHarness.stat("/wifi").getInt("net_type"));
        assertEquals("WIFI", SdkHarness.stat("/wifi").getString("net_sub_type"));

        // The native proxy stops answering
        ReflectionHelpers.callStaticMethod(CProxyJNI.class, "shutdown");
        // Port 0 means the native proxy is not running.
        assertEquals(0, CProxyJNI.getPort());

        // Within the health check's second it runs again, and the selector follows its new port.
        assertTrue(SdkHarness.waitFor(() -> CProxyJNI.getPort() != 0 && CProxyJNI.getPort() == selectedPort(), 5000));
        assertEquals("1", SdkHarness.get("/healed").getHeaderField("X-Ixmelor-CProxy-Method"));
    }
}
