/*
 * Receives the playlist manager's broadcasts for the Audio43469 screen and installs the list the
 * manager publishes through Audio43469_PlaylistManager.getCurrentPlaylist. A loaded or expanded
 * list replaces the screen's playlist and takes the stored shuffle and repeat modes. It is then
 * pushed to the list adapter, the indicators and, when allowed, the audio service. A list that
 * could not be loaded triggers an expansion, whose result comes back here as PLAYLIST_EXPANDED or
 * ERROR. The screen registers the receiver in onStart and unregisters it in onStop.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43469$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio43469 activity;

    public Audio43469$PlaylistManagerReceiver(Audio43469 audio43469)
    {
        super();
        activity = audio43469;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean setServicePlaylist;
        Playlist playlist;
        String action = intent.getAction();
        if ("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided against the screen's old playlist, before it is replaced. The service gets
            // the new list when it holds no list or the same playlist, and keeps its own when it
            // is unbound or holds a different one. Because && binds tighter than ||, a service
            // with a null list counts as a match.
            setServicePlaylist = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                setServicePlaylist = false;
            }
            // The modes come from the saved preferences and are applied over whatever the loaded
            // list carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getShuffleMode();
            playlist = Audio43469_PlaylistManager.getCurrentPlaylist();
            // A null published list leaves the screen's playlist and views untouched.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);
                activity.updateServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only this branch saves; the expand request already carries SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (setServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();
                // Restarts loadingIndicator when the service is paused on this list, as a Paused
                // broadcast would.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    activity.blinkCurrentTime();
                }
            }
        } else if ("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            setServicePlaylist = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                setServicePlaylist = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getShuffleMode();
            playlist = Audio43469_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);
                activity.updateServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (setServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // The spinner is hidden even when no list was published.
            activity.hideRefreshProgress();
        } else if ("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                // valueOf throws IllegalArgumentException for a STATUS name that PlaylistStatus
                // lacks. Only ERROR_EXPANDING hides the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
