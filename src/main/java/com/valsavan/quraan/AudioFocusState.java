package com.valsavan.quraan;

/**
 * Whether AudioService holds the audio focus.
 */
public enum AudioFocusState {
	Unfocused,
	Focused
}
