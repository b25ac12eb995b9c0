package com.valsavan.quraan;

import android.content.DialogInterface;

/**
 * When the loading dialog is cancelled, interrupt the task thread
 * and dismiss the dialog.
 */
final class AudioTaskCancelListener implements DialogInterface.OnCancelListener {
  AudioTaskCancelListener(Audio43173 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Without a task nothing happens. Otherwise the task is interrupted and its state cleared
    // before the loading dialog goes.
    if (player.trackInfoTask != null) {
      player.trackInfoTask.cancel(true);
      Audio43173.stopTrackInfoTask(player);
      Audio43173.clearTrackInfoState(player);
      player.removeDialog(Audio43173.PROGRESS_DIALOG);
    }
  }

  private final Audio43173 player;
}
