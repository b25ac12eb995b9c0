package com.valsavan.quraan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Drains the owner's queue on a worker thread, serving cache hits directly and loading the rest
 * from the owner's typed array.
 */
final class DrawableLoader implements Runnable {
	/** Owner image loading handler */
	final DrawableManager owner;
	
	/**
	 * Instantiates a new drawable loader.
	 *
	 * @param owner the owner
	 */
	DrawableLoader(DrawableManager owner) {
		this.owner = owner;
	}
	
	/**
	 * Load drawable.
	 */
	@Override
	public final void run() {
		// Locks on this loader, so concurrent runs of the same instance drain the queue one at a
		// time.
		synchronized (this) {
			// Process queue till end
			while (owner.queue.size() > 0) {
				// and handle each image
				DrawableRequest request = owner.queue.remove(0);
				if (request != null) {
					// Has the image been loaded? Return it back to the caller
					if (owner.cache.containsDrawable(request.resourceId) && owner.cache.getDrawable(request.resourceId) != null) {
						// Make this return back
						owner.handler.post(new CachedDrawableDeliveryTask(this, request));
						
						// A hit is delivered by re-reading the cache on the handler thread, not by
						// passing the drawable along.
						continue;
					}
					
			        Context context = null;
			        if (owner.contextRef != null) {
			        	context = owner.contextRef.get();
			        }
			        
			        TypedArray drawables = null;
			        if (owner.typedArrayRef != null) {
			        	drawables = owner.typedArrayRef.get();
			        }
			        
					// The typed array is held weakly. If it was collected, it is reloaded from the
					// context's resources and read back from the owner.
					if (drawables == null && context != null) {
						owner.loadTypedArray(context.getResources());
						
						if (owner.typedArrayRef != null) {
							drawables = owner.typedArrayRef.get();
						}
					}
					
					// Valid drawable resource id? Start the loading process
					if (context != null
							&& drawables != null
							&& request != null
							&& request.resourceId >= 0 && request.resourceId < 0xffffff
							&& request.resourceId < drawables.length()) {

						// Requests with no context, no typed array or an index outside the array
						// are dropped, and a NotFoundException is swallowed. The listener is never
						// called for them.
						try {
							Drawable drawable = drawables.getDrawable(request.resourceId);
							
							// Process the loaded drawable
							if (drawable != null) {
							    // Store the drawable in a cache
								owner.cache.putDrawable(request.resourceId, drawable);

							    // and post it on the UI view
								owner.handler.post(new DrawableDeliveryTask(this, request, drawable));
							}
						} 
						catch (Resources.NotFoundException e) {
						}
					}
				}
			}
		}
	}
}
