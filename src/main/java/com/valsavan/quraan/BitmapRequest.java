/*
 * One queued asset load: the loader it belongs to, the asset path, and the listener told on
 * success.
 */
package com.valsavan.quraan;

final class BitmapRequest {	
	final AssetBitmapLoader loader;
	
	final String path;

	final BitmapLoadListener listener;

	/**
	 * Instantiates a new bitmap request.
	 */

	public BitmapRequest(AssetBitmapLoader loader, String path, BitmapLoadListener listener) {
		this.loader = loader;
		this.path = path;
		this.listener = listener;
	}
}
