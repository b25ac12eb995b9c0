/*
 * Connects the activity to the audio cache service: on connect it stores the service, marks it
 * bound and asks it to load its cache file; on disconnect it clears the flag and notifies the
 * activity.
 */
package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
	final Audio43173 activity;
	
	AudioCacheServiceConnection(Audio43173 activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Get reference to the cache service
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService(); 
		// The flag is set only after the service reference is stored, so it never precedes it.
		activity.cacheServiceBound = true;
		
		// Load the cache
		activity.audioCacheService.requestLoad("Audio43173_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheServiceBound = false;
		
		Audio43173.onCacheServiceLost(activity);
	}
}
