package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Bridges the Activity to {@link AudioService}.
 * Receives callbacks when the service connects and disconnects.
 */
final class AudioServiceConnection2 implements ServiceConnection {
  AudioServiceConnection2(Audio43174 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The service runs in our own process, so the binder gives direct access to it
    ServiceBinder binder = (ServiceBinder) service;
    // The cast throws ClassCastException if the binder comes from another process.
    player.audioService = (AudioService) binder.getService();
    player.serviceBound = true;
    player.refreshPlaybackUi();

    Audio43174.refreshPlaybackState();

    if (player.audioService.getState() == PlayerState.Paused) {
      Audio43174.showPausedState(player);
    }

    // Sync the playlist with the service
    if (player.playlist != null && player.audioService != null) {
      Playlist serviceList = player.audioService.getPlaylist();

      // An empty service playlist is replaced with ours. A matching one is adopted, so activity
      // and service share one instance. Any other playlist is left alone.
      if (serviceList == null || serviceList.size() == 0) {
        // Service has no playlist yet
        player.audioService.setPlaylist(player.playlist);
        player.audioService.syncPlaylist();
        player.audioService.setAutoplay(Audio43174.getCurrentPosition());
      } else if (player.playlist.isSamePlaylist(serviceList)) {
        // Use the service's playlist and refresh adapter
        player.playlist = serviceList;
        player.audioService.syncPlaylist();
        player.audioService.setAutoplay(Audio43174.getCurrentPosition());

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) player.getListAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(serviceList);
        }
      }

      // Pending playback is handled only when a playlist exists, and its restore state is cleared
      // afterwards.
      if (player.startPlaybackPending) {
        // Process the pending playback
        Audio43174.restorePendingListScroll(player);
        Audio43174.clearPendingRestore(player);
      }
    }

    Audio43174.updateNowPlayingUi(player);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService still holds its last reference.
    player.serviceBound = false;
  }

  private final Audio43174 player;
}
