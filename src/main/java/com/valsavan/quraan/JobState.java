package com.valsavan.quraan;

/**
 * The state of a file or expansion job. A job polls for CANCELLED while it works.
 */
public enum JobState {
    WAITING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
