package com.valsavan.quraan;

final class ProgressRunnable implements Runnable {	
		final Audio43470 activity;
		
		ProgressRunnable(Audio43470 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			if (activity.audioService != null) {
				// Without a seek bar, no progress is shown and nothing is rescheduled.
				if (activity.seekBar != null) {
					int currentPosition = activity.audioService.getCurrentPosition();
					// -1 means there is no position. The bar still receives -1, but the time text
					// reads "0:00".
					if (currentPosition != -1) {
						// Update seek bar progress
		            	activity.seekBar.setProgress(currentPosition);
		            	
		            	// and associated time view values
		            	activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// Update seek bar progress
						activity.seekBar.setProgress(currentPosition);
						
						// and associated time view values
						activity.setCurrentTimeText("0:00");
					}
	            	
	            	// Determine if we are still playing media
		            boolean playing = activity.audioService.isPlaying();
			   	   
		            // Schedule this runnable to be executed within 1 second to update
			   	    // progress as and when playback progresses
			   	    if (playing) {
			   	    	// Reposts progressUpdater one second later only while playing. Once
			   	    	// playback stops, updates end until something posts it again.
			   	    	activity.seekBar.postDelayed(activity.progressUpdater, 1000);
	            	}
				}
			}
		}
	}
