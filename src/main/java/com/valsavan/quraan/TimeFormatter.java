package com.valsavan.quraan;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time as m:ss, or as h:mm:ss from one hour on.
     *
     * @param millis The time in milliseconds
     * @return The formatted time, e.g. "3:07" or "1:02:05", in ASCII digits whatever the locale
     */
    static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
