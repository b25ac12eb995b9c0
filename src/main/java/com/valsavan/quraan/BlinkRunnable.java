package com.valsavan.quraan;

import android.view.View;

/**
 * Toggles the visibility of the current time label so that it blinks.
 */
final class BlinkRunnable implements Runnable {
  BlinkRunnable(Audio43174 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.currentTimeView != null) {
      // Each run flips the flag, so two runs restore the starting visibility; a true flag shows
      // the label.
      if (player.currentTimeHidden) {
        player.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        player.currentTimeView.setVisibility(View.INVISIBLE);
      }
      player.currentTimeHidden = !player.currentTimeHidden;
    }
  }

  private final Audio43174 player;
}
