/*
 * Keyed bitmap store that the asset loader uses to reuse decoded images.
 */
package com.valsavan.quraan;

import android.graphics.Bitmap;

public interface BitmapCache {
	Bitmap getBitmap(String key);
	
	void putBitmap(String key, Bitmap bitmap);
	
	boolean containsBitmap(String key);
}
