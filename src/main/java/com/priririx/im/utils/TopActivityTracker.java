/*
 * Tracks the most recently created, started or resumed activity through application lifecycle
 * callbacks, so code without an activity reference can get one. The single instance is registered
 * on the first call to register; getTopActivity returns null until then. The activity is held
 * weakly so a finished one can still be garbage-collected.
 */
package com.priririx.im.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class TopActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static TopActivityTracker instance;
    private WeakReference<Activity> topActivity;

    private TopActivityTracker() {
    }

    public static void register(Application application) {
        // Later calls are ignored, so the callbacks are never registered twice.
        if (instance != null) return;
        instance = new TopActivityTracker();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Activity getTopActivity() {
        TopActivityTracker t = instance;
        // Returns null when no tracker is registered, when nothing has been recorded yet, or when
        // the activity has been collected.
        return t != null && t.topActivity != null ? t.topActivity.get() : null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each of these three callbacks overwrites the reference, so the latest activity to reach
        // any of these states wins.
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only if the destroyed activity is the tracked one, so destroying a
        // background activity keeps the current top.
        if (topActivity != null && topActivity.get() == activity) {
            topActivity = null;
        }
    }
}
