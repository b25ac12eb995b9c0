package com.valsavan.quraan;

/**
 * What happens at the end of a track: nothing, the same track again, or the next track with a
 * wrap to the first after the last.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
