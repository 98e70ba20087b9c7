package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/**
 * A launch over the cache an earlier launch left runs from it at once; the fresh
 * configuration then replaces it, and a changed POP tags the metrics held meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCacheTest {

    @Test
    public void cachedLaunchStartsAtOnceAndTagsAPopChange() throws Exception {
        Portal portal = SdkHarness.portal("ActualPOP", "pop-new", "EnableCachingResponse", 600);
        IxmelorConfig cached = new IxmelorConfig(new JSONObject(portal.config).put("ActualPOP", "pop-old"));
        cached.epochTime = Clock.now() / 1000;
        SdkHarness.writeCache(cached);
        portal.initDelayMillis = 1500;

        Ixmelor.initialize(SdkHarness.app(), SdkHarness.KEY);
        // The portal answers only after 1.5 s: this is the pass from the cache, which has read
        // the network state its metrics carry.
        assertTrue(Ixmelor.isInitialized());
        assertNotNull(IxmelorManager.getInstance().portalClient.networkOperator);
        SdkHarness.get("/held");

        assertEquals("pop-old:pop-new", SdkHarness.stat("/held").getString("pop_change"));
        assertEquals("pop-new", SdkHarness.readCache().actualPop);
    }
}
