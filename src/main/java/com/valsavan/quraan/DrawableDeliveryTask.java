package com.valsavan.quraan;

import android.graphics.drawable.Drawable;

/**
 * Posted to the owner's handler, so the listener runs on that handler's thread. A null listener
 * makes it a no-op.
 */
final class DrawableDeliveryTask implements Runnable {
	
	/** Reference to a request and drawable delivered */
	final DrawableRequest request;
	
	/** Loaded drawable to process */
	final Drawable drawable;
	
	/** Reference to owner task */
	final DrawableLoader loader;
	
	/**
	 * Instantiates a new drawable delivery task.
	 *
	 * @param loader the parent task
	 * @param request the loading request
	 * @param drawable the drawable object
	 */
	DrawableDeliveryTask(DrawableLoader loader, DrawableRequest request, Drawable drawable) {
		super();
		
		this.loader = loader;
		this.request = request;
		this.drawable = drawable;
	}
	
	/**
	 * Deliver loaded drawable to target.
	 */
	@Override
	public final void run() {
		if (this.request.listener != null) {
			this.request.listener.onDrawableLoaded(this.drawable);
		}
	}
}
