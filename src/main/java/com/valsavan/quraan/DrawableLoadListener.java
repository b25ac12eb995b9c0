package com.valsavan.quraan;

import android.graphics.drawable.Drawable;

/**
 * Called on the owner's handler thread, once for each successful request.
 */
public interface DrawableLoadListener {
	/**
	 * This method is invoked when the drawable is loaded.
	 * @param drawable
	 */
	void onDrawableLoaded(Drawable drawable);
}
