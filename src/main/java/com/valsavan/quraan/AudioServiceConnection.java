package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to AudioService and reconciles the activity's playlist with the service's
 * once the connection is up.
 */
final class AudioServiceConnection implements ServiceConnection {
	
	final Audio43173 activity;
	
	AudioServiceConnection(Audio43173 activity) {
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
		activity.audioServiceBound = true;
		
		// Initialize various UI components now that the service
		// is bound and we have the reference to the seek bar.
		activity.updateSeekBar();
	
		// Refresh the playback state display
		Audio43173.refreshPlaybackState();
		
		// See if we're paused and update the overlays accordingly.
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio43173.onPlaybackPaused(activity);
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
					activity.audioService.setAutoplay(Audio43173.getListPosition());
					
					// Update the underlying adapter list of possible latest changes
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				// If the avtivity has a cached up playlist use it now
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setAutoplay(Audio43173.getListPosition());
			}
			
			// Scroll as needed now that the list may have been updated
			if (activity.pendingListScroll) {
				// The pending scroll runs after any playlist swap so it targets the updated list,
				// then is cleared so it happens once.
				Audio43173.applyPendingListScroll(activity);
				Audio43173.clearPendingListScroll(activity);
			}
		}
		
		// Notify the activity that the service is now ready
		Audio43173.onServiceReady(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag changes here. audioService keeps its last reference.
		activity.audioServiceBound = false;
	}
}
