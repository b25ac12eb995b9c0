package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts without acting on them.
 */
public class Audio43470$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio43470 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache state changes need no update in this list
	}
	
}
