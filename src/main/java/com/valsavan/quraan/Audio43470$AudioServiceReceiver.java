package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Update all playback UI widgets when playback service state changes.
 */
public class Audio43470$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio43470 activity;

	/**
	 * Create audio service receiver.
	 * 
	 * @param activity The audio activity
	 */
	public Audio43470$AudioServiceReceiver(Audio43470 activity) {
		this.activity = activity;
	}
	
	/**
	 * Update playback UI when playback service state changes.
	 * 
	 * @param context Application context
	 * @param intent Broadcast intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts are ignored while the service plays another playlist, so that list's state
		// never changes these controls.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.valsavan.quraan.broadcast.STATE_CHANGED".equals(action)) {
				String state = 
					intent.getStringExtra("com.valsavan.quraan.extra.STATE");
				// valueOf throws on a missing or unknown state.
				switch (PlayerState.valueOf(state)) {
				case Paused:
					// Show the play button when track has been paused
					activity.updatePlayPauseButtons(false);
					// Paused starts the indicator. Playing, Preparing and Stopped stop it and show
					// the current time, but only once currentTimeView has been looked up.
					if (activity.loadingIndicator != null) {
						activity.loadingIndicator.start();
					}
					break;
				case Playing:
					// Hide progress UI and enable playback control when
					// track starts playing
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.loadingIndicator != null &&
						activity.currentTimeView != null) {
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(
							activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if (activity.loadingIndicator != null &&
						activity.currentTimeView != null) {
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again.
					if (activity.seekBar == null) {
						activity.seekBar = 
							(SeekBar)activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					
					// Show the play button when track has been stopped
					activity.updatePlayPauseButtons(false);
					if (activity.loadingIndicator != null &&
						activity.currentTimeView != null) {
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear the title after a stop unless it already shows the no-track text.
					if (activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so its rows reflect the new state.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.valsavan.quraan.broadcast.POSITION_CHANGED".equals(action)) {
				// Playback position changed
				if (activity.seekBar != null) {
					int position = intent.getIntExtra(
						"com.valsavan.quraan.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(
						TimeFormatter.format(position));
				}
			} else if ("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed
				String statusText = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT"); 				
				// Empty text becomes the no-track placeholder. Non-empty text is blanked when the
				// service is stopped and the title already holds other text.
				if (statusText == null || statusText.length() == 0) {					
					statusText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						statusText = "";
					}
				}
				activity.setTrackTitle(statusText);
			} else if ("com.valsavan.quraan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.valsavan.quraan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}			
		}
	}	
	
}
