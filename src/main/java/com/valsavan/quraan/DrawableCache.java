package com.valsavan.quraan;

import android.graphics.drawable.Drawable;

/**
 * Drawable store keyed by index in the owner's typed array, as used by DrawableLoader.
 */
public interface DrawableCache {
	Drawable getDrawable(int id);
	
	void putDrawable(int id, Drawable drawable);
	
	boolean containsDrawable(int id);
}
