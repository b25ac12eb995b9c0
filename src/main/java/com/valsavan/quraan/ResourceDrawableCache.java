package com.valsavan.quraan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Caches drawables as bitmaps in a Picasso LruCache keyed by the decimal string of the resource
 * id, so id 42 is stored under "42".
 */
public final class ResourceDrawableCache implements DrawableCache {
	/** Memory cache of drawable bitmaps keyed by resource id. */
    private final LruCache cache;
	
    /** Weak reference to the context used to obtain resources. */
    private WeakReference<Context> contextRef = null;
    
	/**
	 * Instantiates a new drawable cache.
	 *
	 * @param context the context
	 */
	public ResourceDrawableCache(Context context) {
        this.cache = new LruCache(context);
        // The context is held weakly so the cache does not keep it alive. Once it is collected,
        // getDrawable returns null even for cached bitmaps.
        this.contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	public final Drawable getDrawable(final int id) {
		// Try recover the resource bitmap from the cache reference 
		Bitmap bitmap = cache.get(Integer.toString(id));
		
        // Resolve context
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
		
        Resources resources = null;
        if (context != null) {
        	resources = context.getResources();
        }
    	
        // Each call wraps the cached bitmap in a new BitmapDrawable. Null means either no entry or
        // no live context.
        return (bitmap != null && resources != null) ? new BitmapDrawable(resources, bitmap) : null;
	}
	
	@Override
	public final void putDrawable(final int id, final Drawable drawable) {
		Bitmap bm = null;
		
		// If the drawable is already a bitmap just use it
		if (drawable instanceof BitmapDrawable) {
			bm = ((BitmapDrawable) drawable).getBitmap();
		}
		else {			
		    // Render the drawable into a bitmap so it can be cached
		    int width = drawable.getIntrinsicWidth();
		    // Drawables without an intrinsic size report -1, and createBitmap rejects zero or
		    // negative sizes, so each side is clamped to 1.
		    width = width > 0 ? width : 1;
		    
		    int height = drawable.getIntrinsicHeight();
		    height = height > 0 ? height : 1;
		     
		    // Create a bitmap object into with it's dimensions
		    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    
		    // and put it on the canvas
		    Canvas canvas = new Canvas(bitmap);
		    // The bounds must match the bitmap, or draw would use whatever bounds the drawable had
		    // before.
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		    
		    // Use the rendered bitmap
		    bm = bitmap;
		}
		
		if (bm != null) {
		    cache.set(Integer.toString(id), bm);
		}
	}
	
	@Override
	public final boolean containsDrawable(final int id) {
		return (cache.get(Integer.toString(id)) != null);
	}
}
