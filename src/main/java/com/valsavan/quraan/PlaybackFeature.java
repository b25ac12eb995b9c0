package com.valsavan.quraan;

/**
 * What a player can do with its current source; see {@link AudioPlayer#supports}.
 */
public enum PlaybackFeature {
	SEEK_TO
}
