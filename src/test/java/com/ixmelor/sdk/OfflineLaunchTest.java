/*
 * Launches with no active network and checks that initialization waits. While waiting, a network
 * change receiver is registered and the SDK stays unauthenticated. A Wi-Fi connectivity broadcast
 * must then finish the launch, call the callback and remove the receiver. A separate
 * NetworkStateCollector first confirms that no active network reads as UNKNOWN.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixmelor.api.Ixmelor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Ixmelor.initialize without a connection waits, and starts when connectivity arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLaunchTest {

    /**
     * True while a NetworkChangeReceiver is registered for the connectivity intent; this is how
     * the test sees the launch waiting.
     */
    private static boolean waiting(Intent change) {
        return shadowOf(SdkHarness.app()).getReceiversForIntent(change).stream().anyMatch(r -> r instanceof NetworkChangeReceiver);
    }

    @Test
    public void offlineLaunchStartsOnceConnected() throws Exception {
        SdkHarness.portal();
        ConnectivityManager connectivity = SdkHarness.app().getSystemService(ConnectivityManager.class);
        // Null active network info makes the device look offline to anything that queries the
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkStateCollector collector = new NetworkStateCollector(SdkHarness.app(), SdkHarness.KEY, "1", "app");
        collector.refreshNetworkState();
        assertEquals(NetworkType.UNKNOWN, collector.networkType);
        CountDownLatch done = new CountDownLatch(1);
        Ixmelor.initialize(SdkHarness.app(), SdkHarness.KEY, done::countDown);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(waiting(change));
        assertFalse(Ixmelor.isAuthenticated());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SdkHarness.app().sendBroadcast(change);
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // latch is awaited.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertTrue(Ixmelor.isInitialized());
        // After starting, the receiver must be gone, so later connectivity changes don't start the
        // launch again.
        assertFalse(waiting(change));
    }
}
