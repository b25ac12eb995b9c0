package com.valsavan.quraan;

import android.content.DialogInterface;

/**
 * Cancels the running track info task and hides the loading
 * dialog when the user dismisses it.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
  ProgressCancelListener(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Without a task nothing more happens. cancel(true) interrupts the worker before its state is
    // cleared and the loading dialog removed.
    if (player.trackInfoTask != null) {
      player.trackInfoTask.cancel(true);
      player.trackInfoTask = null;

      player.gettingTrackItem = null;

      player.removeDialog(Audio43471.DIALOG_GETTING_TRACK_INFO);
    }
  }

  private final Audio43471 player;
}
