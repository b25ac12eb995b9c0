package com.valsavan.quraan;

import android.app.Activity;

/**
 * Sets up the app-wide helpers when a screen is created.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Sets up the app-wide helpers. Every screen calls this from onCreate.
     *
     * @param activity The screen being created
     */
    static void initialize(Activity activity) {
        ConnectivityChecker.init(activity);
    }
}
