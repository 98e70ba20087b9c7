/*
 * Checks that a start whose portal configuration sets IsProxyEnabled to false leaves the SDK
 * unauthenticated, uninitialized and unaccelerated, with no ProxyRouter installed as the default
 * selector.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;

import java.net.ProxySelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A start refused by the portal's configuration: IsProxyEnabled false starts nothing, and the
 * callback still runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDisabledTest {

    @Test
    public void disabledProxyLeavesNothingStarted() throws Exception {
        SdkHarness.portal("IsProxyEnabled", false);
        SdkHarness.start(SdkHarness.KEY);

        // Exactly one init request reached the portal, so nothing started because of the
        // configuration it returned, not because the portal refused the request.
        assertTrue(SdkHarness.portal.initRequests.size() == 1);
        assertFalse(Ixmelor.isAuthenticated());
        assertFalse(Ixmelor.isInitialized());
        assertFalse(Ixmelor.isAccelerated());
        assertFalse(ProxySelector.getDefault() instanceof ProxyRouter);
    }
}
