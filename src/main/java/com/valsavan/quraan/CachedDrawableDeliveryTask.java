package com.valsavan.quraan;

import android.graphics.drawable.Drawable;

/**
 * Delivers a cache hit on the handler thread, re-reading the cache at run time instead of carrying
 * the drawable.
 */
final class CachedDrawableDeliveryTask implements Runnable {
	/** Reference to parent loading task */
	final DrawableLoader loader;
	
	/** Reference to a request and drawable delivered to target */
	final DrawableRequest request;
	
	/**
	 * Instantiates a new cached drawable delivery task.
	 *
	 * @param loader the parent task
	 * @param request the image request
	 */
	CachedDrawableDeliveryTask(DrawableLoader loader, DrawableRequest request) {
		super();
		
		this.loader = loader;
		this.request = request;
	}
	
	/**
	 * Run the process to deliver image to target.
	 */
	@Override
	public final void run() {
		if (this.request.listener != null) {
			// Try fetching this from cache and post back to parent
			Drawable drawable = this.loader.owner.cache.getDrawable(this.request.resourceId);
			// The entry may have been evicted, or the context collected, since the task was
			// posted. In that case the listener is not called.
			if (drawable != null){
				this.request.listener.onDrawableLoaded(drawable);
			}
		}
	}
}
