package com.valsavan.quraan;

import android.view.View;

/**
 * Toggles the visibility of the current time label so that it blinks.
 */
final class ProgressListener implements Runnable {
  ProgressListener(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.timeCurrent != null) {
      // Each run flips the flag, so two runs restore the starting visibility; a true flag shows
      // the label.
      if (player.blinkHidden) {
        player.timeCurrent.setVisibility(View.VISIBLE);
      } else {
        player.timeCurrent.setVisibility(View.INVISIBLE);
      }
      player.blinkHidden = !player.blinkHidden;
    }
  }

  private final Audio43471 player;
}
