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
    final NetworkStateCollector portalClient;
    final ProxyHealthCheck proxyHealthCheck;
    final ProxyRouter proxySelector;

    public ConnectivityReceiver(CProxyJNI nativeProxy, NetworkStateCollector portalClient, ProxyHealthCheck proxyHealthCheck,
                                ProxyRouter proxySelector, LocalProxy localProxy) {
        this.portalClient = portalClient;
        this.proxyHealthCheck = proxyHealthCheck;
        this.proxySelector = proxySelector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetworkUtils.isConnected(context)) {
            return;
        }
        portalClient.refreshNetworkState();
        // While the app is in the background routing stays off until it resumes.
        if (proxySelector.enabled) {
            proxyHealthCheck.check();
        }
    }
}
