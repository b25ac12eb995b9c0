package com.valsavan.quraan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Re-reads the cache at run time. If the soft reference was cleared in the meantime, the listener
 * is not called.
 */
final class CachedBitmapDeliveryTask implements Runnable {
	final BitmapRequest request;
	
	final AssetBitmapLoadTask task;
	
	CachedBitmapDeliveryTask(AssetBitmapLoadTask task, BitmapRequest request) {
		super();
		
		this.task = task;
		this.request = request;
	}
	
	/**
	 * Run the process to deliver image to target.
	 */
	@Override
	public final void run() {
		if (this.request.listener != null) {
			// Try fetching this from cache and post back to parent
			Bitmap bitmap = this.task.loader.cache.getBitmap(this.request.path);
			if (bitmap != null){
				this.request.listener.onBitmapLoaded(new BitmapDrawable(bitmap));
			}
		}
	}
}
