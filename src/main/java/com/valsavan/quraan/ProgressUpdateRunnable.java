package com.valsavan.quraan;

/**
 * Refreshes the SeekBar thumb and the elapsed-time text for the
 * current playback position. Re-posted each second while playback
 * is active.
 */
final class ProgressUpdateRunnable implements Runnable {
  ProgressUpdateRunnable(Audio43174 player) {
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
          String timeText = Audio43174.formatTime(position);
          Audio43174.updateCurrentTime(player, timeText);
        } else {
          // With no position the label reads 0:00.
          player.seekBar.setProgress(position);

          Audio43174.updateCurrentTime(player, "0:00");
        }

        // If playing, schedule another update in a second
        if (player.audioService.isPlaying()) {
          // Reposts player.seekUpdateRunnable, not this instance, and only while playing, so the
          // loop ends on pause or stop.
          player.seekBar.postDelayed(player.seekUpdateRunnable, 1000);
        }
      } else {
        // Without a seek bar nothing is drawn or rescheduled; only the playback state is
        // refreshed.
        Audio43174.refreshPlaybackState();
      }
    }
  }

  private final Audio43174 player;
}
