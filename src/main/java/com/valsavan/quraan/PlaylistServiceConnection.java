package com.valsavan.quraan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to {@link AudioCacheService} and starts the cache load.
 */
final class PlaylistServiceConnection implements ServiceConnection {
  PlaylistServiceConnection(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // The service runs in our own process, so its IBinder can be cast to get the service directly.
    player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    // Set before the load is requested, and cleared again on disconnect.
    player.cacheBound = true;
    // This activity loads its own cache file, named after the class.
    player.audioCacheService.requestLoad("Audio43471_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    // Called when the connection with the service has been unexpectedly lost.
    player.cacheBound = false;
    // Losing the connection drops the cache service; nothing here rebinds.
    player.audioCacheService = null;
  }

  private final Audio43471 player;
}
