package com.valsavan.quraan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Owner of the drawable requests that DrawableLoader drains: the queue, the cache, the handler
 * the results are posted to, and the typed array of drawables the requests index into.
 */
final class DrawableManager {
	/** Cache of loaded drawables */
	final DrawableCache cache;
	
	/** Queue of DrawableRequests */
	final ArrayList<DrawableRequest> queue = new ArrayList<DrawableRequest>();
	
	/** Handler the results are delivered on */
	final Handler handler = new Handler();
	
	/** Held weakly so the manager does not keep the context alive */
	WeakReference<Context> contextRef = null;
	
	/** Held weakly; loadTypedArray fills it again once it is collected */
	WeakReference<TypedArray> typedArrayRef = null;
	
	/** Array resource listing the drawables */
	private final int arrayId;
	
	/**
	 * Instantiates a new drawable manager.
	 *
	 * @param context the context
	 * @param arrayId the array resource listing the drawables
	 */
	DrawableManager(Context context, int arrayId) {
		this.cache = new ResourceDrawableCache(context);
		this.contextRef = new WeakReference<Context>(context);
		this.arrayId = arrayId;
	}
	
	/**
	 * Loads the typed array of drawables and keeps it weakly in typedArrayRef.
	 *
	 * @param resources the resources holding the array
	 */
	void loadTypedArray(Resources resources) {
		typedArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(arrayId));
	}
}
