package com.valsavan.quraan;

import android.widget.SeekBar;

/** Seeks and updates the time label as the user drags the seek bar. */
final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
  SeekChangeListener(Audio43470 player) {
    this.player = player;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags count, so setProgress calls from the progress updater never feed back into
    // seekTo.
    if (fromUser && player.audioService != null) {
      if (player.isPlayingThisPlaylist()) {
        player.audioService.seekTo(progress);
      }

      // The label follows the thumb even when no seek was sent.
      player.setCurrentTimeText(TimeFormatter.format(progress));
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

  private final Audio43470 player;
}
