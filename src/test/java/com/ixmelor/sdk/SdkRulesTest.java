/*
 * Unit checks that need no SDK start. ProxyRouter is built directly with a mode and a host list,
 * then asked which proxy it selects for each URL. IxmelorConfig is built from an inline JSON
 * configuration to check unit conversion, the choice of list mode, required keys and the caching
 * TTL. RequestMetrics maps exceptions to SDK error codes.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the SDK rests on: routing per mode, configuration parsing and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * The first constructor argument stays null. The router is enabled and given a proxy on port
     * 4321, so only the mode, the host list and the URL decide the result.
     */
    private static ProxyRouter router(int mode, String... hosts) {
        ProxyRouter router = new ProxyRouter(null, mode, Arrays.asList(hosts));
        router.setProxy(ProxyStarter.createProxy(4321));
        router.enabled = true;
        return router;
    }

    private static boolean proxied(ProxyRouter router, String url) {
        return ((Proxy) router.select(URI.create(url)).get(0)).type() == Proxy.Type.HTTP;
    }

    @Test
    public void routerProxiesPerMode() {
        ProxyRouter whitelist = router(ProxyMode.WHITELIST, "*.example.com", "localhost");
        // A wildcard matches subdomains at any depth, and host matching ignores case and port.
        assertTrue(proxied(whitelist, "http://a.b.example.com/x"));
        assertTrue(proxied(whitelist, "https://LOCALHOST:8080/"));
        // The wildcard does not match the bare domain.
        assertFalse(proxied(whitelist, "http://example.com/"));
        assertFalse(proxied(whitelist, "http://other.org/"));

        ProxyRouter blacklist = router(ProxyMode.BLACKLIST, "*.example.com");
        assertFalse(proxied(blacklist, "http://a.example.com/"));
        assertTrue(proxied(blacklist, "http://other.org/"));

        // Mode NONE proxies any host.
        assertTrue(proxied(router(ProxyMode.NONE), "http://any.org/"));
    }

    @Test
    public void routerSendsOwnHostsDirectAndLoopbackBackToTheProxy() {
        ProxyRouter all = router(ProxyMode.NONE);
        // Even in mode NONE, the vendor init path and the CDN host go direct. Another path on the
        // same API host, such as /probe, is still proxied.
        assertFalse(proxied(all, "https://vendor-api.example/sdk/init"));
        assertFalse(proxied(all, "https://cdn.vendor-edge.example/x"));
        assertTrue(proxied(all, "https://vendor-api.example/probe"));
        // Loopback given by address is proxied under a whitelist that names only localhost.
        assertTrue(proxied(router(ProxyMode.WHITELIST, "localhost"), "http://127.0.0.1:5555/x"));

        // Either disabling the router or clearing its proxy makes every URL go direct.
        all.enabled = false;
        assertFalse(proxied(all, "http://any.org/"));
        all.enabled = true;
        all.setProxy(null);
        assertFalse(proxied(all, "http://any.org/"));
    }

    private static JSONObject config() throws Exception {
        // Written in org.json's lenient syntax, with unquoted keys and single-quoted strings, and
        // carrying both a whitelist and a blacklist.
        return new JSONObject("{IsProxyEnabled:true, IsPassthrough:false, IsKeepAlive:true, IsDNSCache:true,"
                + " IsMetricCallback:true, UseNP2StreamFastConnect:false, MetricFrequency:10, MetricBatchSize:5,"
                + " HealthCheckFrequency:3, HibernateMode:false, HibernateFrequency:60,"
                + " SessionInit:{NProxyList:'a,b', EpochTime:1000, ClientIP:'10.0.0.1'},"
                + " Whitelist:['localhost'], Blacklist:['other']}");
    }

    @Test
    public void configParsesListsAndUnits() throws Exception {
        IxmelorConfig config = new IxmelorConfig(config());
        assertTrue(config.configLoaded);
        // Frequencies given in seconds are stored in milliseconds: MetricFrequency 10 becomes
        // 10000, HealthCheckFrequency 3 becomes 3000, and HibernateFrequency 60 becomes 60000L.
        assertEquals(10000, config.metricFrequency);
        assertEquals(3000, config.healthCheckFrequency);
        assertEquals(60000L, config.hibernateFrequency);
        // NProxyList "a,b" is split on commas into an array.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(config.nProxyList));
        // With both lists present the whitelist wins; an empty whitelist falls back to the
        // blacklist, and with both empty the mode is NONE.
        assertEquals(ProxyMode.WHITELIST, config.listMode);
        assertEquals(Arrays.asList("localhost"), config.hostList);

        JSONObject json = config().put("Whitelist", new org.json.JSONArray());
        config = new IxmelorConfig(json);
        assertEquals(ProxyMode.BLACKLIST, config.listMode);
        assertEquals(Arrays.asList("other"), config.hostList);

        config = new IxmelorConfig(json.put("Blacklist", new org.json.JSONArray()));
        assertEquals(ProxyMode.NONE, config.listMode);
    }

    @Test
    public void configWithoutARequiredKeyIsNotLoaded() throws Exception {
        JSONObject json = config();
        // Removing a single required key such as MetricBatchSize is enough to leave configLoaded
        // false.
        json.remove("MetricBatchSize");
        assertFalse(new IxmelorConfig(json).configLoaded);
    }

    @Test
    public void cachingNeedsActualPop() throws Exception {
        JSONObject json = config().put("EnableCachingResponse", 30);
        // EnableCachingResponse is ignored, giving a TTL of -1, without ActualPOP; with ActualPOP,
        // 30 s becomes 30000 ms.
        assertEquals(-1, new IxmelorConfig(json).cachingResponseTtl);
        assertEquals(30000, new IxmelorConfig(json.put("ActualPOP", "pop1")).cachingResponseTtl);
    }

    @Test
    public void errorCodesByExactClass() {
        // The code follows the exception's exact class: SocketTimeoutException gives 218,
        // SSLException 115 and SocketException 116. An anonymous SocketException subclass or an
        // unmapped type resets the code to -1 instead of keeping the earlier one.
        RequestMetrics metrics = new RequestMetrics(IxmelorManager.getInstance(), RequestMetrics.METRIC_SOURCE_HTTP);
        metrics.recordError(new SocketTimeoutException());
        assertEquals(218, metrics.sdkErrorCode);
        metrics.recordError(new SSLException("x"));
        assertEquals(115, metrics.sdkErrorCode);
        metrics.recordError(new SocketException());
        assertEquals(116, metrics.sdkErrorCode);
        metrics.recordError(new SocketException() { });
        assertEquals(-1, metrics.sdkErrorCode);
        metrics.recordError(new IllegalStateException());
        assertEquals(-1, metrics.sdkErrorCode);
    }
}
