package com.valsavan.quraan;

import android.content.DialogInterface;

/** Clears the showingTrackInfo flag when an alert dialog is dismissed. */
final class InfoOkListener implements DialogInterface.OnClickListener {
  InfoOkListener(Audio43470 player) {
    this.player = player;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // which is ignored, so every button clears the flag.
    player.showingTrackInfo = false;
  }

  private final Audio43470 player;
}
