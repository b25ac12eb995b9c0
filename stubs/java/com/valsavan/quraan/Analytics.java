/*
 * Stand-in for the analytics service. It sends nothing anywhere: each session and event is
 * written to the log. Whether analytics is on is one stored setting (default off).
 */
package com.valsavan.quraan;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Stand-in for the analytics service: writes each session and event to the log.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    /** The stored setting: a boolean in the default preferences, false when absent */
    static final String KEY_ENABLED = "analytics_enabled";

    /** The application context given to init */
    private static Context appContext = null;

    private Analytics() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
        Log.i(TAG, "init");
    }

    static void startSession(Context context, String name) {
        Log.i(TAG, "session start: " + name + " (" + context.getClass().getSimpleName() + ")");
    }

    static void endSession(Context context) {
        Log.i(TAG, "session end (" + context.getClass().getSimpleName() + ")");
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    static void logEvent(String name, String parameter) {
        Log.i(TAG, "logged event: " + name + " / " + parameter);
    }

    static void logEvent(String name, String parameter, String value) {
        Log.i(TAG, "logged event: " + name + " / " + parameter + " / " + value);
    }

    /**
     * @return the stored setting; false before init
     */
    static boolean isEnabled() {
        return appContext != null && isOn(appContext);
    }

    /**
     * @param context a context to read the setting with
     * @return the stored setting: whether the About dialog shows the analytics notice
     */
    static boolean shouldShowNotice(Context context) {
        return isOn(context);
    }

    private static boolean isOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false);
    }
}
