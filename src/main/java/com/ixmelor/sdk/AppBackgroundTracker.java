/*
 * Treats the app as backgrounded when an activity pause is not followed by a resume within two
 * seconds. Each pause schedules a BackgroundTimerTask on a new Timer, and each resume cancels the
 * pending task and timer. When the task does fire, it records a background flag in shared
 * preferences. The next resume reads that flag before clearing it, so
 * proxyHealthCheck.onForeground runs only after a real background spell. The flag is the only
 * state the two classes share, and it persists across process restarts.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class AppBackgroundTracker implements Application.ActivityLifecycleCallbacks {
    private final String tag = AppBackgroundTracker.class.getSimpleName();
    final String wasInBackgroundKey = "WAS_IN_BACKGROUND";
    final String prefsName = "com.ixmelor.NMActivityLifeCycleCallbacks";
    ProxyRouter proxySelector;
    private Timer backgroundTimer;
    /**
     * The delay is in milliseconds, as Timer.schedule expects. A resume that arrives within 2000
     * ms cancels the pending task, so switching quickly between activities never counts as
     * backgrounding.
     */
    private final long backgroundDelayMs = 2000;
    private TimerTask backgroundTimerTask;
    ProxyHealthCheck proxyHealthCheck;
    LocalProxy localProxy;

    public AppBackgroundTracker(ProxyHealthCheck proxyHealthCheck, ProxyRouter proxySelector, LocalProxy localProxy) {
        this.proxyHealthCheck = proxyHealthCheck;
        this.proxySelector = proxySelector;
        this.localProxy = localProxy;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        // The app counts as backgrounded if no activity resumes within the delay
        this.backgroundTimer = new Timer();
        this.backgroundTimerTask = new BackgroundTimerTask(this, activity);
        this.backgroundTimer.schedule(this.backgroundTimerTask, backgroundDelayMs);
    }

    public void onActivityResumed(Activity activity) {
        // The flag is read before the clear at the end of this method, so onForeground fires once
        // per background spell and not on every resume.
        if (activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(wasInBackgroundKey, false)) {
            this.proxyHealthCheck.onForeground();
        }
        if (this.backgroundTimerTask != null) {
            this.backgroundTimerTask.cancel();
        }
        if (this.backgroundTimer != null) {
            this.backgroundTimer.cancel();
        }
        // The flag is cleared on every resume, even when it was already false. apply writes
        // asynchronously, so the flag can be read back right away without waiting for the write to
        // reach disk.
        activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(wasInBackgroundKey, false).apply();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }
}
