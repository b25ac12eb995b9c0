package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds AudioCacheService and asks it to load the cache file as soon as the connection is up.
 */
final class CacheConnection implements ServiceConnection {
	final Audio43470 activity;
	
	CacheConnection(Audio43470 activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Get reference to the cache service
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService(); 
		
		// Load the cache
		activity.cacheService.requestLoad("Audio43470_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// The activity forgets the lost service.
		activity.cacheService = null;
	}
}
