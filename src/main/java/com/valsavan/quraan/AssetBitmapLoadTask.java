package com.valsavan.quraan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

final class AssetBitmapLoadTask implements Runnable {
	/** Owner image loading handler */
	final AssetBitmapLoader loader;
	
	/**
	 * Instantiates a new bitmap load task.
	 *
	 * @param loader the handler
	 */
	AssetBitmapLoadTask(AssetBitmapLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * Load bitmaps.
	 */
	@Override
	public final void run() {
		// Locks on this task, so concurrent runs drain the shared queue one at a time.
		synchronized (this) {
			// Process queue till end
			while (true) {
				// and handle each image
				BitmapRequest request = loader.next();
				if (request != null) {
					
					// Has the image been loaded? Return it back to the caller
					if (loader.cache.containsBitmap(request.path)
							&& loader.cache.getBitmap(request.path) != null) {
						
						// Make this return back
						loader.handler.post(new CachedBitmapDeliveryTask(this, request));
						
						continue;
					}
					
			        Context context = null;
			        if (loader.contextRef != null) {
			        	context = loader.contextRef.get();
			        }
			        
					// Context available? Load the bitmap from the assets
					if (context != null) {
						// A failure to open or decode the asset is swallowed, and the listener is
						// never called for that request.
						try {
					        InputStream istr = context.getResources().getAssets().open(request.path);
						
							try {
								Bitmap bmp = ImageLoader.decode(istr);
								
								if (bmp != null) {
									// Store the bitmap in a cache
									loader.cache.putBitmap(request.path, bmp);

									BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
								    // and post it on the UI view
									loader.handler.post(new BitmapDeliveryTask(this, request, drawable));
								}
							}
							finally {
								// The stream is closed even when decoding throws.
								istr.close();
							}
						}
						catch (IOException e) {
						}
					}
				}
				else {
					// An empty queue ends the drain. The next load call starts a thread again.
					break;
				}
			}
		}
	}
}
