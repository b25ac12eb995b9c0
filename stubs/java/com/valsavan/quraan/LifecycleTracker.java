/*
 * Stand-in for the analytics SDK's lifecycle hooks: each hook is written to the log.
 */
package com.valsavan.quraan;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's lifecycle hooks: logs them.
 */
final class LifecycleTracker {
    private static final String TAG = "LifecycleTracker";

    private LifecycleTracker() {
    }

    static void onActivityCreated(Activity activity) {
        log("created", activity);
    }

    static void onActivityStarted(Activity activity) {
        log("started", activity);
    }

    static void onActivityResumed(Activity activity) {
        log("resumed", activity);
    }

    static void onActivityPaused(Activity activity) {
        log("paused", activity);
    }

    static void onActivityStopped(Activity activity) {
        log("stopped", activity);
    }

    static void onActivityDestroyed(Activity activity) {
        log("destroyed", activity);
    }

    static void onActivityRestarted() {
        Log.d(TAG, "restarted");
    }

    static void onBackPressed(Activity activity) {
        log("back pressed", activity);
    }

    private static void log(String hook, Activity activity) {
        Log.d(TAG, hook + ": " + activity.getClass().getSimpleName());
    }
}
