package com.valsavan.quraan;

/**
 * Called on the UI thread once a track's metadata has been read, unless the lookup was cancelled.
 */
public interface MediaMetadataListener {
	/**
	 * This method is invoked with the track's metadata, or MediaMetadata.empty() on failure.
	 * @param metadata
	 */
	void onMetadata(MediaMetadata metadata);
}
