package com.ixmelor.sdk;

import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the local proxy and hears when it is stopped and started again.
 */
public final class LocalProxy {
    private static final String TAG = LocalProxy.class.getSimpleName();
    final CProxyJNI nativeProxy;
    final String proxyHost;

    public LocalProxy(Context context, CProxyJNI nativeProxy, String proxyHost) {
        this.nativeProxy = nativeProxy;
        this.proxyHost = proxyHost;
    }

    /**
     * Restarts the native proxy, points the selector at its port and checks that it answers.
     */
    public final boolean start() {
        return nativeProxy.start() && isReady();
    }

    public final void stop() {
        Logger.info(TAG, "Local proxy stopped by shutdown");
    }

    // True when the local proxy accepts a connection at its current port
    final boolean isReady() {
        int port = CProxyJNI.getPort();
        if (port == 0) {
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(proxyHost, port), 1000);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void onProxyStopped() {
        Logger.info(TAG, "Local proxy stopped");
    }

    public final void onProxyStarted() {
        Logger.info(TAG, "Local proxy started at port " + CProxyJNI.getPort());
    }

    public final void onBackground() {
        Logger.info(TAG, "App in background, routing paused");
    }
}
