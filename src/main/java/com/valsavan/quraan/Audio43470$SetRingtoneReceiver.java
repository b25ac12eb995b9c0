package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from the set ringtone service.
 */
public class Audio43470$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio43470 activity;

	/**
	 * Create set ringtone receiver.
	 * 
	 * @param activity The audio activity
	 */
	public Audio43470$SetRingtoneReceiver(Audio43470 activity) {
		this.activity = activity;
	}
	
	/**
	 * Receive set ringtone results.
	 * 
	 * @param context Application context
	 * @param intent Broadcast intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Both result actions are recognised but change nothing on screen; any other action is
		// ignored.
		if ("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Ringtone has been set
		} else if ("com.valsavan.quraan.SetRingtoneService.ERROR".equals(action)) {
			// Error setting the ringtone
		}	
	}	
	
}
