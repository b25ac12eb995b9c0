package com.valsavan.quraan;

/**
 * How remote audio is played.
 */
public enum StreamType {
    STREAM
}
