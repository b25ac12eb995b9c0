package com.valsavan.quraan;

import android.content.DialogInterface;

/** Clears the showingTrackInfo flag when an alert dialog is dismissed. */
final class AudioDismissClickListener implements DialogInterface.OnClickListener {
  AudioDismissClickListener(Audio43173 player) {
    this.player = player;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // which is ignored, so every button clears the flag.
    player.showingTrackInfo = false;
  }

  private final Audio43173 player;
}
