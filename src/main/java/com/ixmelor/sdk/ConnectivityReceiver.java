package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmelor.cproxy.CProxyJNI;

/**
 * Hears wifi and connectivity changes: refreshes the network state that metrics carry and keeps
 * the local proxy usable on the new network.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    final CProxyJNI nativeProxy;
    final NetworkStateCollector portalClient;
    final ProxyRouter2 proxyRouter;
    final ProxyRouter proxySelector;
    final EventReporter eventReporter;

    public ConnectivityReceiver(CProxyJNI nativeProxy, NetworkStateCollector portalClient, ProxyRouter2 proxyRouter,
                                ProxyRouter proxySelector, EventReporter eventReporter) {
        this.nativeProxy = nativeProxy;
        this.portalClient = portalClient;
        this.proxyRouter = proxyRouter;
        this.proxySelector = proxySelector;
        this.eventReporter = eventReporter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetworkUtils.isConnected(context)) {
            return;
        }
        portalClient.refreshNetworkState();
        // While the app is in the background routing stays off until it resumes.
        if (proxySelector.enabled) {
            proxyRouter.check();
        }
    }
}
