package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ixmelor.initialize fetches the configuration, starts the native proxy and routes the
 * whitelisted hosts to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initializeStartsAndRoutesWhitelistedHostsToTheNativeProxy() throws Exception {
        SdkHarness.portal();
        SdkHarness.start(SdkHarness.KEY);

        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(Ixmelor.isInitialized());
        assertTrue(Ixmelor.isAccelerated());
        // initRequests keeps the raw form bodies, so the key shows up as a ClientKey=value pair.
        assertTrue(SdkHarness.portal.initRequests.get(0).contains("ClientKey=" + SdkHarness.KEY));

        Proxy proxy = (Proxy) ProxySelector.getDefault().select(URI.create("http://localhost:1/x")).get(0);
        assertEquals(Proxy.Type.HTTP, proxy.type());
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        assertEquals("127.0.0.1", address.getHostString());
        // The expected port is read back from the native side, so the test does not fix a port
        // number of its own.
        assertEquals(CProxyJNI.getPort(), address.getPort());
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://other.example.org/")).get(0));
    }
}
