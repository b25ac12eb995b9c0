package com.valsavan.quraan;

import android.view.View;

/**
 * Each run shows the time view if showTimeNext was set and hides it otherwise, then inverts
 * showTimeNext.
 */
final class VisibilityToggleTask implements Runnable {	
	final Audio43173 activity;
	
	VisibilityToggleTask(Audio43173 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Toggle the visibility of the current time view
		if (activity.currentTimeView != null) {
			if (activity.showTimeNext) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			activity.showTimeNext = !activity.showTimeNext;
		}
	}
}
