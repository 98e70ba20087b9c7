/*
 * Tests of the public API that need no portal: how log levels read back, the order in which
 * initialize rejects arguments, and that a context other than the Application starts nothing.
 */
package com.ixmelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.ContextWrapper;

import com.ixmelor.sdk.IxmelorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxmelorApiTest {

    @Test
    public void logLevelReadsBackRoundedUpToAPublicConstant() {
        Ixmelor.setLogLevel(Ixmelor.LOG_DETAIL);
        assertEquals(Ixmelor.LOG_DETAIL, Ixmelor.getLogLevel());
        Ixmelor.setLogLevel(Ixmelor.LOG_WARNING);
        assertEquals(Ixmelor.LOG_WARNING, Ixmelor.getLogLevel());
        // Levels between the public constants read back as the next constant up: 4 as LOG_ERROR
        // and 6 as LOG_NONE. 0 reads back as LOG_DETAIL.
        Ixmelor.setLogLevel(4);
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
        Ixmelor.setLogLevel(6);
        assertEquals(Ixmelor.LOG_NONE, Ixmelor.getLogLevel());
        Ixmelor.setLogLevel(0);
        assertEquals(Ixmelor.LOG_DETAIL, Ixmelor.getLogLevel());
    }

    @Test
    public void initializeRefusesBadArgumentsKeyFirst() {
        Context app = RuntimeEnvironment.getApplication();
        // initialize keeps the level the app set
        Ixmelor.setLogLevel(Ixmelor.LOG_ERROR);
        // A null key is refused even with a config, and the refusal leaves the level the app set.
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, null, new JSONObject(), null));
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
        assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(app, "short"));
        // With both a null context and a short key, the message is about the key, so the key is
        // checked first.
        IllegalArgumentException both = assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, "short"));
        assertEquals("Please call initialize with a valid client key", both.getMessage());
        // A 16-character key passes the key check, so the null context is the one reported.
        IllegalArgumentException context = assertThrows(IllegalArgumentException.class, () -> Ixmelor.initialize(null, "0123456789abcdef"));
        assertEquals("Invalid context object for Speedlane", context.getMessage());
        assertFalse(Ixmelor.isInitialized());
    }

    @Test
    public void initializeWithANonApplicationContextStartsNothing() {
        // A ContextWrapper is not refused, yet the SDK neither authenticates nor stores a context.
        Ixmelor.initialize(new ContextWrapper(RuntimeEnvironment.getApplication()), "0123456789abcdef", new JSONObject());
        assertFalse(Ixmelor.isAuthenticated());
        assertNull(IxmelorManager.getInstance().context);
    }
}
