package com.valsavan.quraan;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows an "unable to get track info" toast.
 */
final class MissingItemRunnable implements Runnable {
  MissingItemRunnable(Audio43469 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // Remove the "Loading..." dialog
    player.removeDialog(3);

    // Unlike the other outcomes, no info dialog opens and showingTrackInfo stays as it was.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio43469 player;
}
