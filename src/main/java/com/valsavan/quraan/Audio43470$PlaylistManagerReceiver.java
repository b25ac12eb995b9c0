/*
 * Reacts to broadcasts from the playlist manager service by updating the audio list activity,
 * reading and writing its package-visible fields directly. A loaded or expanded playlist replaces
 * the activity's list, takes on the stored repeat and shuffle modes, is handed to the audio
 * service and redrawn. A not-loaded result starts an expansion from the bundled resources, and an
 * expansion error only stops the refresh spinner. The activity registers this receiver in onStart
 * and unregisters it in onStop, so it runs only between the two.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the list when the playlist manager service reports progress.
 */
public class Audio43470$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio43470 activity;
	
	public Audio43470$PlaylistManagerReceiver(Audio43470 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// A loaded playlist is also saved back through the manager. The expanded branch below
		// skips the save, because expandPlaylist already asks the manager to save after expanding.
		if ("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the loaded list to the service only if it plays no other list
			boolean syncWithService = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist));
			// Both modes are read before the playlist field is replaced. Stored preferences win,
			// so a loaded list never overrides the user's shuffle and repeat choice.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaybackOrder playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist =
				Audio43470_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				activity.savePlaylist();
				// syncWithService was computed against the playlist held before the replacement. A
				// service playing some other list therefore keeps that list.
				if (syncWithService) {
					activity.audioService.setPlaylist(
						activity.playlist);
					activity.audioService.syncPlaylist();
				}
								
				activity.updateSeekBar();
				// A paused service playing this list shows the indicator again.
				if (activity.audioService != null &&
						activity.isPlayingThisPlaylist() &&
						activity.audioService.getState() == 
						PlayerState.Paused) {
					if (activity.loadingIndicator != null) {
						activity.loadingIndicator.start();
					}
				}
			}
		} else if ("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist; expand it from the resources
			activity.expandPlaylist();
		} else if ("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncWithService = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaybackOrder playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist =
				Audio43470_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playlistMode);			
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (syncWithService) {
					activity.audioService.setPlaylist(
						activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// The spinner is cleared even when no playlist came back, so an empty result does not
			// leave it running.
			activity.hideRefreshProgress();
		} else if ("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Handle error loading/expanding/saving status update
			String newState = intent.
				getStringExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS");
			if (newState != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
				// Only ERROR_EXPANDING gets a reaction, which is to stop the spinner.
				PlaylistStatus status = 
					PlaylistStatus.valueOf(newState);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
