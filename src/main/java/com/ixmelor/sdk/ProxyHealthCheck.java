/*
 * Owns a daemon timer with at most one repeating check task. Construction starts the task.
 * onBackground and stop cancel the task but keep the timer. onForeground re-enables routing and
 * schedules a new task, and release cancels the timer for good.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks the local proxy every healthCheckFrequency ms and restarts it when it stops answering.
 * The checks pause while the app is in the background.
 */
public final class ProxyHealthCheck {
    private static final String TAG = ProxyHealthCheck.class.getSimpleName();
    private final int healthCheckFrequency;
    final ProxyRouter proxySelector;
    final LocalProxy localProxy;
    private Timer timer;
    private TimerTask healthCheck;

    public ProxyHealthCheck(int healthCheckFrequency, CProxyJNI nativeProxy, ProxyRouter proxySelector, LocalProxy localProxy) {
        this.healthCheckFrequency = healthCheckFrequency;
        this.proxySelector = proxySelector;
        this.localProxy = localProxy;
        schedule();
    }

    private synchronized void schedule() {
        if (timer == null) {
            timer = new Timer("NMProxyHealthCheck", true);
        }
        // A cancelled TimerTask cannot be scheduled again, so each call to schedule makes a new
        // one.
        healthCheck = new TimerTask() {
            @Override
            public void run() {
                check();
            }
        };
        // With a frequency of 5000, the first check runs 5 s after scheduling and then about every
        // 5 s after the previous run.
        timer.schedule(healthCheck, healthCheckFrequency, healthCheckFrequency);
    }

    final void check() {
        if (!localProxy.isReady()) {
            Logger.warn(TAG, "Local proxy is not answering, restarting it");
            // The result of start is ignored; if the restart fails, the next tick tries again.
            localProxy.start();
        }
    }

    public final synchronized void onBackground() {
        stop();
    }

    // Brings routing back after BackgroundTimerTask turned the selector off
    public final synchronized void onForeground() {
        proxySelector.enabled = true;
        // Schedules no new task while one is active or after release has dropped the timer.
        if (healthCheck == null && timer != null) {
            schedule();
        }
    }

    public final synchronized void stop() {
        if (healthCheck != null) {
            healthCheck.cancel();
            healthCheck = null;
        }
    }

    public final synchronized void release() {
        if (timer != null) {
            // A cancelled Timer cannot take new tasks, hence the null, which also keeps
            // onForeground from scheduling again.
            timer.cancel();
            timer = null;
        }
    }
}
