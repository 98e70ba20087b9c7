/*
 * Checks two launches that share the Robolectric application's hibernate preferences and cache
 * file. The first launch falls inside a 60 s hibernation window, so it must send no init request
 * and must stay unauthenticated. The second comes after the window, over a cache whose TTL has run
 * out. It must delete that cache, wait for the portal, and then leave a fresh hibernation start
 * and a new cache behind.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixmelor.api.Ixmelor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/**
 * Hibernate mode holds launches off until HibernateFrequency has passed; an expired cache
 * is deleted, not used; a launch with EnableCachingResponse writes the cache and still sends
 * its metrics.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchHibernateTest {

    @Test
    public void hibernationAndAnExpiredCacheHoldTheLaunch() throws Exception {
        Portal portal = SdkHarness.portal("HibernateMode", true, "HibernateFrequency", 60,
                "ActualPOP", "pop1", "EnableCachingResponse", 600);
        SharedPreferences hibernate = SdkHarness.app().getSharedPreferences("com.ixmelor.NMHibernateFile", 0);
        // Hibernation starts now and lasts 60000 ms, so this launch lands inside the window.
        hibernate.edit().putLong("NMHibernateStartTime", Clock.now()).putLong("NMHibernateDuration", 60000).commit();
        Ixmelor.initialize(SdkHarness.app(), SdkHarness.KEY);
        assertFalse(Ixmelor.isAuthenticated());
        assertTrue(portal.initRequests.isEmpty());

        // A minute later, over a cache whose TTL has ended
        hibernate.edit().putLong("NMHibernateStartTime", Clock.now() - 61000).commit();
        IxmelorConfig expired = new IxmelorConfig(new JSONObject(portal.config));
        // The cache is 601 s old against the 600 s TTL from EnableCachingResponse, one second past
        // expiry.
        expired.epochTime = Clock.now() / 1000 - 601;
        SdkHarness.writeCache(expired);
        // The 500 ms portal delay keeps the launch unfinished while the next two assertions check
        // that it neither used nor kept the expired cache.
        portal.initDelayMillis = 500;
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(SdkHarness.app(), SdkHarness.KEY, done::countDown);
        assertFalse(Ixmelor.isInitialized());
        assertNull(SdkHarness.readCache());
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(Ixmelor.isInitialized());

        // The launch restarts hibernation: the duration stays 60000 ms and the start time falls
        // within the last 30 s.
        assertEquals(60000, hibernate.getLong("NMHibernateDuration", -1));
        assertTrue(hibernate.getLong("NMHibernateStartTime", -1) > Clock.now() - 30000);
        assertEquals("pop1", SdkHarness.readCache().actualPop);
        SdkHarness.get("/cached");
        // A 200 client code in the metrics shows they are still sent while caching is on.
        assertEquals(200, SdkHarness.stat("/cached").getInt("rc_client"));
    }
}
