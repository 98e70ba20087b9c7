/*
 * Checks that Unity's entry points start the SDK against the portal stub and share the log level
 * with Ixmelor.
 */
package com.ixmelor.externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.sdk.SdkHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's calls reach the same state as the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityTest {

    @Test
    public void unityInitializeStartsTheSdk() throws Exception {
        SdkHarness.portal();
        assertThrows(IllegalArgumentException.class, () -> UnityAPI.initialize(null, SdkHarness.KEY, true));

        // The app's base context, rather than the Application itself, is enough here for the SDK
        // to start.
        UnityAPI.initialize(SdkHarness.app().getBaseContext(), SdkHarness.KEY);
        // Initialization completes on its own, so the test waits for it before checking the other
        // flags.
        assertTrue(SdkHarness.waitFor(UnityAPI::initialized, 30000));
        assertTrue(UnityAPI.authenticated());
        assertTrue(UnityAPI.accelerated());

        UnityAPI.setLogLevel(Ixmelor.LOG_ERROR);
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
    }
}
