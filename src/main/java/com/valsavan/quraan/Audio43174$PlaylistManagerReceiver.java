/*
 * Applies broadcasts from Audio43174_PlaylistManager to an Audio43174 activity. On LOADED and
 * EXPANDED it takes the manager's current playlist as the activity's playlist and puts back the
 * shuffle and repeat modes from the preferences. It then hands the playlist to the service and
 * redraws the list and the mode indicators. LOADED also saves the playlist and restarts the
 * paused-time blink. EXPANDED always hides the refresh indicator. NOT_LOADED starts an expansion,
 * and an ERROR whose status is ERROR_EXPANDING hides the refresh indicator.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio43174$PlaylistManagerReceiver extends BroadcastReceiver {

  final Audio43174 activity;

  public Audio43174$PlaylistManagerReceiver(Audio43174 audioActivity) {
    super();
    activity = audioActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean active;
    String action = intent.getAction();
    if ("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced. It is true when the service has no playlist
      // or already holds the old one, and only then is the new playlist pushed to the service
      // below.
      active = (activity.audioService != null) &&
                ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
      // The modes are read from the preferences first and written over the ones the loaded
      // playlist carries, so the user's latest choice wins.
      RepeatMode initialRepeat = activity.getRepeatMode();
      PlaybackOrder initialPlaylistMode = activity.getPlaylistMode();
      Playlist loadedPlaylist = Audio43174_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(initialRepeat);
        activity.playlist.setPlaybackOrder(initialPlaylistMode);

        // Keeps the service's current track selected in the new playlist when both describe the
        // same playlist.
        activity.syncServicePlaylist(activity.playlist);

        activity.updateList(activity.getListView());
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
        activity.savePlaylist();

        if (active) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();
        }
        activity.refreshPlaybackUi();
        // A service paused on this playlist restarts the blinking time display, which
        // refreshPlaybackUi does not do.
        if ((activity.audioService != null) && (activity.isPlayingPlaylist()) && (activity.audioService.getState() == PlayerState.Paused)) {
          if (activity.loadingIndicator != null) {
            activity.loadingIndicator.start();
          }
        }
      }
    }
    else if ("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // With no saved playlist to load, the track resources are expanded to build a fresh one.
      activity.expandPlaylist();
    }
    else if ("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      active = (activity.audioService != null) &&
                ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
      RepeatMode initialRepeat = activity.getRepeatMode();
      PlaybackOrder initialPlaylistMode = activity.getPlaylistMode();
      Playlist loadedPlaylist = Audio43174_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(initialRepeat);
        activity.playlist.setPlaybackOrder(initialPlaylistMode);

        activity.syncServicePlaylist(activity.playlist);

        activity.updateList(activity.getListView());
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());

        if (active) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();
        }
      }

      // Runs even when getCurrentPlaylist returned null, so the spinner never stays on after an
      // EXPANDED broadcast.
      activity.hideRefreshing();
    }
    else if ("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }
    else if ("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusStr = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS");
      if (statusStr != null) {
        // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
        // define; only ERROR_EXPANDING has an effect.
        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
        switch (status) {
        case ERROR_EXPANDING:
          activity.hideRefreshing();
          break;
        default:
          break;
        }
      }
    }
  }
}
