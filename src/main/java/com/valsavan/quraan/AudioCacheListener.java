package com.valsavan.quraan;

/**
 * Told by an {@link AudioCacheStore} when the status of one of its items changes.
 */
public interface AudioCacheListener {
	/**
	 * Called after the status of {@code uri} has changed to {@code status}.
	 * @param uri The cache key
	 * @param status The new status
	 */
	void onStatusChanged(String uri, CacheState status);
}
