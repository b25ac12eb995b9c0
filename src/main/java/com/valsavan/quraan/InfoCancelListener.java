package com.valsavan.quraan;

import android.content.DialogInterface;

/** Implementation of dialog cancel listener. This is invoked
 *  whenever the metadata dialog is cancelled.*/
final class InfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio43470 activity;
	
	InfoCancelListener(Audio43470 activity) {
		super();
		
		this.activity = activity;
	}
	
	/**
	 * Keeps showingTrackInfo in step with the dialog. The listeners that show it set the flag to
	 * true.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
    	/* Mark the track info dialog as no longer visible. */
		activity.showingTrackInfo = false;
	}
}
