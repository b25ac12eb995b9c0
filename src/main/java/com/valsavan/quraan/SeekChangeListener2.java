package com.valsavan.quraan;

import android.widget.SeekBar;

/**
 * Updates the elapsed-time label in real time while the user drags
 * the seek bar, and forwards the new position to the player.
 */
final class SeekChangeListener2 implements SeekBar.OnSeekBarChangeListener {
  SeekChangeListener2(Audio43471 player) {
    this.player = player;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // setProgress from the progress updater arrives with fromUser false, so it never triggers a
    // seek.
    if (fromUser && player.audioService != null) { // Only respond to progress change triggered by user
      if (player.isPlayingCurrentPlaylist()) {
        player.audioService.seekTo(progress); // Update media player
      }

      // The label follows the thumb even when no seek was sent.
      String timeText = TimeFormatter.format(progress); // Sets text
      player.setCurrentTime(timeText);
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
    // nothing to do
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    // nothing to do
  }

  private final Audio43471 player;
}
