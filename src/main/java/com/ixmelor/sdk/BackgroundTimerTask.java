/*
 * Runs on the Timer's thread once no resume has arrived within the delay. It notifies the health
 * check, disables the proxy router and notifies the local proxy. It then sets the flag that
 * AppBackgroundTracker.onActivityResumed reads.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

final class BackgroundTimerTask extends TimerTask {
    final Activity activity;
    final AppBackgroundTracker owner;

    BackgroundTimerTask(AppBackgroundTracker owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void run() {
        owner.proxyHealthCheck.onBackground();
        owner.proxySelector.enabled = false;
        owner.localProxy.onBackground();
        activity.getSharedPreferences(owner.prefsName, Context.MODE_PRIVATE).edit().putBoolean(owner.wasInBackgroundKey, true).apply();
    }
}
