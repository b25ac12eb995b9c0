package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to AudioService and reconciles the activity's playlist with the service's
 * once the connection is up.
 */
final class PlaybackConnection implements ServiceConnection {
	
	final Audio43470 activity;
	
	PlaybackConnection(Audio43470 activity) {
		super();
		
		this.activity = activity;
	}
	
	/** Called when connection to audio service is established. Grabs the
	 *  reference to the background service for further use.
	 */
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Get reference to the audio service
		activity.audioService = (AudioService) ((ServiceBinder) service).getService(); 
		activity.isBound = true;
		
		// Initialize various UI components now that the service
		// is bound and we have the reference to the seek bar.
		activity.updateSeekBar();
		
		// See if we're paused and update the indicator accordingly.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.loadingIndicator.start();
		}
		
		// Load up activity list and relay info for list position
		// to the service
		if (activity.playlist != null && activity.audioService != null) {
			// Get reference to playlist
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			// A non-empty service playlist that is this screen's playlist is adopted, so activity
			// and service share one instance; another screen's playlist is left alone. A missing
			// or empty one is replaced by the activity's playlist. The service then reloads and
			// gets the autoplay setting.
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.syncPlaylist();
					activity.audioService.setAutoplay(Audio43470.mayPlayOnStartup);
					
					// Update the underlying adapter list of possible latest changes
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				// If the activity has a cached up playlist use it now
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setAutoplay(Audio43470.mayPlayOnStartup);
			}
			
			// Sync as needed now that the list may have been updated
			if (activity.pendingListSync) {
				// The pending sync runs after any playlist swap so it targets the updated list,
				// then is cleared so it happens once.
				activity.updateList(activity.getListView());
				activity.pendingListSync = false;
			}
		}
		
		// Now that the service is ready, refresh the seek bar and now playing text
		activity.updateSeekBar();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag changes here. audioService keeps its last reference.
		activity.isBound = false;
	}
}
