package com.valsavan.quraan;

/**
 * Refreshes the SeekBar thumb and the elapsed-time text for the
 * current playback position. Re-posted each second while playback
 * is active.
 */
final class PositionUpdateRunnable implements Runnable {
  PositionUpdateRunnable(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    if (player.audioService != null) {
      if (player.seekBar != null) {
        // Get position
        int position = player.audioService.getCurrentPosition();

        // Always update SeekBar; -1 means there is no position
        if (position != -1) {
          player.seekBar.setProgress(position);

          // Show current time
          String timeText = TimeFormatter.format(position);
          player.setCurrentTime(timeText);
        } else {
          // With no position the label reads 0:00.
          player.seekBar.setProgress(position);

          player.setCurrentTime("0:00");
        }

        // If playing, schedule another update in a second
        if (player.audioService.isPlaying()) {
          // Reposts player.positionUpdater, not this instance, and only while playing, so the
          // loop ends on pause or stop.
          player.seekBar.postDelayed(player.positionUpdater, 1000);
        }
      }
      // Without a seek bar nothing is drawn or rescheduled.
    }
  }

  private final Audio43471 player;
}
