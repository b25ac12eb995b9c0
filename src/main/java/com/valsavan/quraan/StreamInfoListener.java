package com.valsavan.quraan;

/**
 * Called on the UI thread once a stream's status has been read, unless the lookup was cancelled.
 */
public interface StreamInfoListener {
	/**
	 * This method is invoked with the stream's status, or StreamMetadata.empty() on failure.
	 * @param metadata
	 */
	void onStreamInfo(StreamMetadata metadata);
}
