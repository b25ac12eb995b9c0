package com.valsavan.quraan;

import android.content.DialogInterface;

/**
 * Clears the showingTrackInfo flag when the dialog is cancelled.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
  DialogCancelListener2(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Covers back-press and outside-touch cancels, which the click listener never sees.
    player.showingTrackInfo = false;
  }

  private final Audio43471 player;
}
