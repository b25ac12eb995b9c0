/*
 * Stand-in for the ad service. The app only asks it to load ads; this stand-in shows none.
 */
package com.valsavan.quraan;

/**
 * Stand-in for the ad service.
 */
final class AdsManager {

    private AdsManager() {
    }

    /**
     * Would load the ads; does nothing.
     */
    static void loadAds() {
    }
}
