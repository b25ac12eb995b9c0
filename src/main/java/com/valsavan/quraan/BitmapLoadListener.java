package com.valsavan.quraan;

import android.graphics.drawable.BitmapDrawable;

/**
 * Called on the loader's handler thread, once for each successful request.
 */
public interface BitmapLoadListener {
	/**
	 * This method is invoked when the bitmap is fully loaded.
	 * @param drawable
	 */
	void onBitmapLoaded(BitmapDrawable drawable);
}
