package com.valsavan.quraan;

/**
 * The state of an audio item in the cache: its download, and its playback as the screens mark it.
 */
public enum CacheState {
	NONE,
	QUEUED,
	READY,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
