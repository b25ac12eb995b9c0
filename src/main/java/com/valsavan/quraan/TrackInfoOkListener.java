package com.valsavan.quraan;

import android.content.DialogInterface;

/**
 * Clears the showingTrackInfo flag when the dialog is
 * dismissed by a button click.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
  TrackInfoOkListener(Audio43469 player) {
    this.player = player;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // which is ignored, so every button clears the flag.
    player.showingTrackInfo = false;
  }

  private final Audio43469 player;
}
