package com.valsavan.quraan;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows an "unable to get track info" toast.
 */
final class NullItemRunnable implements Runnable {
  NullItemRunnable(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // Remove the "Loading..." dialog
    player.removeDialog(Audio43471.DIALOG_GETTING_TRACK_INFO);

    // Unlike the other outcomes, no info dialog opens and showingTrackInfo stays as it was.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio43471 player;
}
