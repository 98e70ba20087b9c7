package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The native proxy's per-request metrics reach the portal, and a suspend event from the
 * native side shuts the SDK down.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallbacksTest {

    @Test
    public void nativeMetricsArriveAndASuspendEventShutsDown() throws Exception {
        SdkHarness.portal();
        SdkHarness.start(SdkHarness.KEY);
        SdkHarness.get("/native");
        // Passing true picks the native proxy's record instead of the HTTP connection's record.
        JSONObject record = SdkHarness.stat("/native", true);
        assertEquals("localhost", record.getString("host"));
        assertEquals(200, record.getInt("rc_client"));
        assertEquals(200, record.getInt("rc_server"));
        // 13 bytes is the origin's answer "hello /native": six characters for "hello " plus seven
        // for the path.
        assertEquals(13, record.getInt("body_in_size"));

        CProxyJNI.reportSuspended("SUSPEND", "");
        assertFalse(Ixmelor.isInitialized());
        assertFalse(SdkHarness.proxied("http://localhost:1/"));
        assertTrue(shadowOf(SdkHarness.app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().noneMatch(r -> r instanceof ConnectivityReceiver));
        // Application keeps its lifecycle callbacks in this private field, so the test reads it by
        // reflection.
        List<?> callbacks = ReflectionHelpers.getField(SdkHarness.app(), "mActivityLifecycleCallbacks");
        assertTrue(callbacks.stream().noneMatch(c -> c instanceof AppBackgroundTracker));
    }
}
