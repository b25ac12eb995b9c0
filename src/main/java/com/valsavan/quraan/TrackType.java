package com.valsavan.quraan;

/**
 * The kind of a track. The resource arrays name them in lower case.
 */
public enum TrackType {
    ASSET,
    URL,
    STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isLocal() {
        return this == ASSET;
    }
}
