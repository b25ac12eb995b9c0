package com.valsavan.quraan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** 
 * Manager class to queue and process bitmap load requests. All bitmap requests are queued and
 * post back to registered interested listeners once the request is processed. All successfully
 * loaded bitmaps are maintain in an in memory cache for re-use.
 * Requests are loaded and processed on a separate thread.
 *  
 */
public class AssetBitmapLoader {
	/** Tag name (for logging) */
	final static String TAG = AssetBitmapLoader.class.getName();

	/** Cache of loaded bitmaps */
	final BitmapCache cache;
	
	/** Queue to pile up new bitmap load requests; guarded by itself, with draining */
	final ArrayList<BitmapRequest> queue;
	
	/** Whether a worker thread still drains the queue; cleared by the worker as it finds it empty */
	private boolean draining = false;
	
	/** Handler that helps in task iteration */
	final Handler handler = new Handler();
    
	/** Main loader task that polls requests queue */
	private final AssetBitmapLoadTask loaderTask;

	/** Helper operation thread that processes bitmap loading requests */
	private Thread thread;
	
	/**
	 * Held weakly so the loader does not keep the context alive. Once it is gone, the load task
	 * skips requests.
	 */
	WeakReference<Context> contextRef = null;
	
	/**
	 * Instantiates a new image loader.
	 *
	 * @param memory the bitmap cache
	 * @param context the context
	 */
	private AssetBitmapLoader(final BitmapCache memory, Context context) {
		// The thread is only created here. The first call to load starts it.
		this.loaderTask = new AssetBitmapLoadTask(this);
		this.thread = new Thread(this.loaderTask);
		
		this.cache = memory;
        this.queue = new ArrayList<BitmapRequest>();
        
        this.contextRef = new WeakReference<Context>(context);
	}
	
	/**
	 * Creates a new instance of image loader. Bitmaps are loaded from the assets
	 * and kept in a memory cache.
	 *
	 * @param context the context
	 * @return the image loader
	 */
	public static AssetBitmapLoader create(final Context context) {
		return new AssetBitmapLoader(new MemoryBitmapCache(), context);
	}
	
	/**
	 * Load bitmap for a given asset file in parallel. This process queue's
	 * the incoming request and executes them on a separate thread.
	 *
	 * @param fileName the asset file name
	 * @param listener the listener notified once the bitmap is loaded
	 * @return a drawable if the bitmap is already cached, otherwise null
	 */
	public final BitmapDrawable load(final String fileName, final BitmapLoadListener listener) {
		// Check if image already exists in the cache then just get and return it
		if (this.cache.containsBitmap(fileName)) {
			// MemoryBitmapCache holds soft references, so containsBitmap can be true while
			// getBitmap returns null. That case falls through to a fresh load.
			Bitmap bm = this.cache.getBitmap(fileName);
        	if (bm != null) {
        		return new BitmapDrawable(bm);
        	}
		}
		
		// No cache entry? queue a load request
		BitmapRequest request = new BitmapRequest(this, fileName, listener);
		// Requests are served first in, first out. A repeated path is queued again and may be
		// answered from the cache by the time it is reached.
		synchronized (queue) {
			this.queue.add(request);
			
			// New processing required?
			if (thread.getState() == Thread.State.NEW) {
				// A Thread can be started only once. A worker that still drains picks this
				// request up from the shared queue; otherwise a new thread is started.
				thread.start();
			}
			else if (!draining) {
				// A thread that dies cannot be restarted, so create a new one
				thread = new Thread(loaderTask);
				
				// and fire it off
				thread.start();
			}
			draining = true;
		}
    	
    	// Null means the result will come later through the listener, on the handler's thread.
    	return null;
	}
	
	/**
	 * Takes the next request for the worker, or null once the queue is empty, which ends its drain.
	 */
	final BitmapRequest next() {
		synchronized (queue) {
			draining = !queue.isEmpty();
			return draining ? queue.remove(0) : null;
		}
	}
}
