package com.valsavan.quraan;

/**
 * Where a playlist came from. The screens build theirs from their resource arrays.
 */
public enum PlaylistSource {
    AUTOMATIC
}
