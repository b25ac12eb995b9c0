/*
 * Keeps bitmaps behind soft references in a map, so the garbage collector may reclaim them under
 * memory pressure.
 */
package com.valsavan.quraan;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class MemoryBitmapCache implements BitmapCache {
    private final HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
    
	@Override
	public final Bitmap getBitmap(String key) {
		SoftReference<Bitmap> ref = bitmaps.get(key);
        return ref != null ? ref.get() : null;
	}

	@Override
	public final void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, new SoftReference<Bitmap>(bitmap));
	}

	@Override
	public final boolean containsBitmap(String key) {
		// True also for a key whose bitmap was reclaimed, so callers must still null-check
		// getBitmap.
		return bitmaps.containsKey(key);
	}
}
