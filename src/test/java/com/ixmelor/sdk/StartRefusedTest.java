package com.ixmelor.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A start refused by the portal: a key it does not take starts nothing, and the callback still
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRefusedTest {

    @Test
    public void portalErrorLeavesNothingStarted() throws Exception {
        SdkHarness.portal();
        CountDownLatch done = new CountDownLatch(1);
        // A configuration object lets a key of another length through to the portal.
        Ixmelor.initialize(SdkHarness.app(), "", new JSONObject(), done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertTrue(SdkHarness.portal.initRequests.isEmpty());
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAccelerated());
    }
}
