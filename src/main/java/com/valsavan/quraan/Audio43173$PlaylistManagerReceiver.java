/*
 * Installs the playlist produced by the playlist manager service into the activity and, where it
 * applies, into the audio service. LOADED and EXPANDED both take the playlist held statically by
 * Audio43173_PlaylistManager, copy the user's repeat and shuffle choices onto it, hand it to the
 * service, refresh the list and mode icons. LOADED also saves it and updates the seek bar.
 * NOT_LOADED starts an expansion, whose later EXPANDED or ERROR_EXPANDING reply hides the refresh
 * spinner; SAVED is ignored.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43173$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The screen whose playlist, list and refresh spinner are changed; set by the constructor in
     * onStart.
     */
    final Audio43173 activity;

    public Audio43173$PlaylistManagerReceiver(Audio43173 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Playlist newPlaylist = null;

        if ("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced: the service gets the new list only
            // when it has none or holds the old one. A different playlist the service is playing
            // is left alone.
            boolean updatePlaylist = this.activity.audioService != null &&
                    (this.activity.audioService.getPlaylist() == null ||
                            this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // Read from preferences before the swap so the new playlist keeps the user's current
            // modes rather than the ones stored with it.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaybackOrder shuffleMode = this.activity.getShuffleMode();
            newPlaylist = Audio43173_PlaylistManager.getPlaylist();
            // A null playlist from the manager leaves the screen and the service unchanged.
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(shuffleMode);

                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateModeIndicators();
                // Saving sets the manager's static playlist to this instance again and asks the
                // service to write it to the JSON file.
                this.activity.savePlaylist();
                if (updatePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
                this.activity.updateSeekBar();

                // When playback of this playlist is paused, the blinking time is restarted so the
                // pause stays visible after the reload.
                if (this.activity.audioService != null && this.activity.isPlaylistPlaying()
                        && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.blinkCurrentTime();
                }
            }
        } else {
            if ("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not succeed falls back to building the playlist again from the
                // resource arrays.
                this.activity.expandPlaylist();
            } else {
                if ("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same rule as for LOADED: the service only takes the new list if it had none
                    // or held the previous one.
                    boolean updatePlaylist = this.activity.audioService != null &&
                            (this.activity.audioService.getPlaylist() == null ||
                                    this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
                    RepeatMode repeatMode = this.activity.getRepeatMode();
                    PlaybackOrder shuffleMode = this.activity.getShuffleMode();
                    newPlaylist = Audio43173_PlaylistManager.getPlaylist();
                    if (newPlaylist != null) {
                        this.activity.playlist = newPlaylist;
                        this.activity.playlist.setRepeatMode(repeatMode);
                        this.activity.playlist.setPlaybackOrder(shuffleMode);

                        this.activity.updateServicePlaylist(this.activity.playlist);
                        this.activity.refreshList(this.activity.getListView());
                        this.activity.updateModeIndicators();
                        if (updatePlaylist) {
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.syncPlaylist();
                        }
                    }
                    // Runs even when the manager returned no playlist, so the spinner is removed
                    // after every EXPANDED reply.
                    this.activity.hideRefreshProgress();
                } else {
                    if (!"com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusKey = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS");
                            if (statusKey != null) {
                                // valueOf throws on a name that is no PlaylistStatus constant;
                                // only ERROR_EXPANDING has an effect, hiding the spinner.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        this.activity.hideRefreshProgress();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
