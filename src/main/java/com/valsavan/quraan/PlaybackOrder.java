package com.valsavan.quraan;

/**
 * The order in which a playlist's tracks play: by index, or by a shuffled permutation.
 */
public enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE
}
