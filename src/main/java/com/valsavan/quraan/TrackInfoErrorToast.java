/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.valsavan.quraan;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio43173 activity;
	
	TrackInfoErrorToast(Audio43173 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Hide pending dialog
		activity.removeDialog(Audio43173.PROGRESS_DIALOG);
		
		// Not able to fetch metadata
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   	}
}
