package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ProxySelector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/**
 * A sampled launch posts its timings to the portal. About one launch in twenty is
 * sampled, so the test launches until one is, each try as a launch of its own: a new manager
 * on the host's own default selector.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTimingTest {

    @Test
    public void aSampledLaunchPostsItsTimings() throws Exception {
        Portal portal = SdkHarness.portal();
        ProxySelector hostSelector = ProxySelector.getDefault();
        long end = System.currentTimeMillis() + 90000;
        while (portal.initStats.isEmpty() && System.currentTimeMillis() < end) {
            ProxySelector.setDefault(hostSelector);
            IxmelorManager manager = new IxmelorManager();
            CountDownLatch done = new CountDownLatch(1);
            manager.initialize(SdkHarness.app(), SdkHarness.KEY, null, done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            assertTrue(manager.initialized);
            manager.shutdown();
        }
        assertEquals(1, portal.initStats.size());
        JSONObject stats = new JSONObject(portal.initStats.get(0));
        assertTrue(stats.getLong("por_time") > 0);
        assertTrue(stats.getLong("cp_time") > 0);
        assertTrue(stats.getLong("t_time") >= stats.getLong("por_time"));
        assertEquals(SdkHarness.KEY, stats.getString("clientkey"));
    }
}
