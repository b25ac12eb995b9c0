package com.valsavan.quraan;

import android.view.View;

/**
 * Each run shows the time view if visible was set and hides it otherwise, then inverts
 * visible.
 */
final class LoadingCallback implements Runnable {	
	final Audio43470 activity;
	/** Show the time view on the next run? The activity has no such flag, so it is kept here. */
	private boolean visible;
	
	LoadingCallback(Audio43470 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Toggle the visibility of the current time view
		if (activity.currentTimeView != null) {
			if (visible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			visible = !visible;
		}
	}
}
