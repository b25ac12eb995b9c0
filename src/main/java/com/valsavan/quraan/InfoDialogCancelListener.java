package com.valsavan.quraan;

import android.content.DialogInterface;

/**
 * When the loading dialog is cancelled, interrupt the task thread
 * and dismiss the dialog.
 */
final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
  InfoDialogCancelListener(Audio43470 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Without a task nothing happens. Otherwise the task is interrupted and its state cleared
    // before the loading dialog goes.
    if (player.infoTask != null) {
      player.infoTask.cancel(true);
      player.infoTask = null;
      player.pendingInfoItem = null;
      player.removeDialog(3);
    }
  }

  private final Audio43470 player;
}
