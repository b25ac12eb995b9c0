package com.valsavan.quraan;

/**
 * The player's state. The names travel in broadcasts and preferences, so their case is fixed.
 */
public enum PlayerState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
