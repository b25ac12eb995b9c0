package com.valsavan.quraan;

import android.graphics.drawable.BitmapDrawable;

/**
 * Posted to the loader's handler so the listener runs on that thread with the drawable built by
 * the worker.
 */
final class BitmapDeliveryTask implements Runnable {	
	final BitmapRequest request;
	
	final BitmapDrawable drawable;
	
	final AssetBitmapLoadTask task;
	
	/**
	 * Instantiates a new drawable delivery task.
	 *
	 * @param task the parent task
	 * @param request the loading request
	 * @param drawable the drawable object
	 */
	BitmapDeliveryTask(AssetBitmapLoadTask task, BitmapRequest request, BitmapDrawable drawable) {
		super();
		
		this.task = task;
		this.request = request;
		this.drawable = drawable;
	}
	
	/**
	 * Deliver loaded drawable to target.
	 */
	@Override
	public final void run() {
		if (this.request.listener != null) {
			this.request.listener.onBitmapLoaded(this.drawable);
		}
	}
}
