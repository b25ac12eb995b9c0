package com.valsavan.quraan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the stored player preferences.
 */
final class PodcastPreferences {
    /** Key of the stream type, stored as a StreamType name in the default preferences */
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * Gets the stored stream type.
     *
     * @param context A context to read the preferences with
     * @return The stream type, STREAM when none is stored
     */
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
