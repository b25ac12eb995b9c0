package com.valsavan.quraan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. init must run first; AppInitializer
 * calls it when a screen is created.
 */
final class ConnectivityChecker {
    /** The application context, so no screen is kept alive */
    private static Context appContext = null;

    private ConnectivityChecker() {
    }

    /**
     * Keeps the application context of the given context for the checks.
     *
     * @param context Any context of the app
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return true if any network is connected
     */
    static boolean isConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if a Wi-Fi network is connected
     */
    static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return true if a mobile network is connected
     */
    static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = getManager().getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
