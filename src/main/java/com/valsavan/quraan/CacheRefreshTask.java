package com.valsavan.quraan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refreshes cache entries from playback data.
 * <p>
 * Updates cache entries so that the list shows the correct state for each item.
 */
final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {
  /**
   * player is not set here. It must be assigned before execute(), because doInBackground reads it
   * first.
   */
  CacheRefreshTask() {
  }

  @Override
  protected final Boolean doInBackground(Object... params) {
    boolean refreshList = false;

    // Without a playlist or a cache service the task changes nothing and reports no refresh.
    if (player.playlist != null && player.audioCacheService != null) {
      // Get connectivity
      boolean wifiConnected = ConnectivityChecker.isWifiConnected();
      boolean mobileConnected = ConnectivityChecker.isMobileConnected();

      AudioItem playlistTrack = null;

      // With a service, cache states are also synced to playback. Without one, only download flags
      // are reconciled.
      if (player.audioService != null) {
        // Is the service playing this playlist?
        boolean playlistPlaying = player.playlist.isSamePlaylist(player.audioService.getPlaylist());

        if (playlistPlaying) {
          // Get current track from the playing playlist
          playlistTrack = player.audioService.getCurrentItem();
        } else {
          // No current track
          playlistTrack = AudioItem.empty();
        }

        // Check items in this playlist
        final int playlistLength = player.playlist.size();

        for (int i = 0; i < playlistLength; i++) {
          // Checked per item, so cancelling stops at the next item and earlier cache changes stay
          // applied.
          if (isCancelled()) {
            // Forget it
            break;
          }

          // Get item
          AudioItem item = player.playlist.getItem(i);

          if (item != null) {
            final String url = item.getUri();
            // playlistTrack is never null here; a playlist that is not playing compares against
            // AudioItem.empty().
            final boolean isPlaylistTrack = AudioItem.isSame(item, playlistTrack);

            if (player.audioCacheService.hasItem(url)) {
              // Item is already in the cache
              CacheItem cacheItem = player.audioCacheService.getItem(url);

              if (cacheItem.hasDownloadFlag()) {
                // The download flag survives only on Wi-Fi while the item is in use; every other
                // case clears it.
                if (wifiConnected && Audio43174.isItemInUse(player, url)) {
                  // Keep the download flag on Wi-Fi while the item is in use
                } else {
                  // Clear download flag
                  player.audioCacheService.setDownloadFlag(url, false);
                  refreshList = true;
                }
              }

              CacheState cacheState = cacheItem.getState();

              // A queued item starts downloading only on mobile connectivity, and only if it is
              // cacheable and not local.
              if (mobileConnected && cacheState == CacheState.QUEUED) {
                // Item is queued for download and we have mobile connectivity
                if (item.isCacheable()) {
                  if (item.getType().isLocal()) {
                    // Nothing to download
                  } else {
                    player.audioCacheService.downloadAudio(item.getUri(), false, false);
                  }
                }
              } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                // A stale PLAYING or STREAMING mark resets to STOPPED unless this is the current
                // track of the playing playlist.
                if (!playlistPlaying || !isPlaylistTrack) {
                  // Clear playback state
                  player.audioCacheService.setStatus(url, CacheState.STOPPED);
                  refreshList = true;
                }
              }
            }

            // Check playlist state
            if (playlistPlaying) {
              // This playlist is playing
              if (isPlaylistTrack) {
                // Set playback state if this is the playlist track
                if (player.audioService.isPlaying()) {
                  // The current track sets refreshList on every run while playing or paused. Any
                  // other service state leaves its mark alone.
                  if (player.audioService.isStreaming()) {
                    player.audioCacheService.setStatus(url, CacheState.STREAMING);
                    refreshList = true;
                  } else {
                    player.audioCacheService.setStatus(url, CacheState.PLAYING);
                    refreshList = true;
                  }
                } else if (player.audioService.isPaused()) {
                  player.audioCacheService.setStatus(url, CacheState.PAUSED);
                  refreshList = true;
                }
              }
            }
          }
        }
      } else {
        // Change cache state of current items

        final int playlistLength = player.playlist.size();

        // Check items in this playlist
        for (int i = 0; i < playlistLength; i++) {
          if (isCancelled()) {
            // Forget it
            break;
          }

          // Get item
          AudioItem item = player.playlist.getItem(i);

          if (item != null) {
            final String url = item.getUri();

            if (player.audioCacheService.hasItem(url)) {
              // Item is already in the cache
              CacheItem cacheItem = player.audioCacheService.getItem(url);

              if (cacheItem.hasDownloadFlag()) {
                if (wifiConnected && Audio43174.isItemInUse(player, url)) {
                  // Keep the download flag on Wi-Fi while the item is in use
                } else {
                  // Clear download flag
                  player.audioCacheService.setDownloadFlag(url, false);
                  refreshList = true;
                }
              }
            }
          }
        }
      }
    } else {
      if (player.playlist != null) {
        if (player.audioCacheService != null) {
          // Not reachable
        }
      }
    }

    return refreshList;
  }

  @Override
  protected final void onCancelled() {
    // Nothing to do
  }

  @Override
  protected final void onPostExecute(Boolean refreshList) {
    // Runs on the UI thread, where the adapter may be notified; the cache was changed in the
    // background.
    if (isCancelled()) {
      // Forget it
    } else if (refreshList) {
      // Refresh ListAdapter
      BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  Audio43174 player;
}
