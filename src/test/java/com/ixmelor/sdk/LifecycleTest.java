/*
 * Checks that the default proxy selector keeps routing for a while after the only activity pauses,
 * stops later, and routes again on resume. It probes routing with a local URL that is only passed
 * to the selector, never connected to.
 */
package com.ixmelor.sdk;

import static com.ixmelor.sdk.SdkHarness.proxied;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Routing pauses 2 s after the last activity pauses and comes back on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String LOCAL = "http://localhost:1/";

    @Test
    public void backgroundStopsRoutingAndResumeBringsItBack() throws Exception {
        SdkHarness.portal();
        SdkHarness.start(SdkHarness.KEY);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // One second after the pause, short of the 2 s delay, routing must still be on.
        SdkHarness.sleep(1000);
        assertTrue(proxied(LOCAL));
        assertTrue(SdkHarness.waitFor(() -> !proxied(LOCAL), 5000));
        // Once routing is off, URL connections are no longer wrapped in the SDK's metrics
        // connection.
        assertFalse(new URL(SdkHarness.originUrl("/away")).openConnection() instanceof MetricHttpURLConnection);

        activity.resume();
        assertTrue(proxied(LOCAL));
        // The proxy's header on this response shows the request passed through it again.
        assertEquals("1", SdkHarness.get("/back").getHeaderField("X-Ixmelor-CProxy-Method"));
    }
}
