package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered when initialize finds no connection: once connected, it runs the initialization
 * that was put off.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    final IxmelorManager manager;

    public NetworkChangeReceiver(IxmelorManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isConnected(context)) {
            context.unregisterReceiver(this);
            manager.networkReceiver = null;
            manager.initialize(manager.context, manager.apiKey, manager.rawConfig, manager.initCallback);
        }
    }
}
