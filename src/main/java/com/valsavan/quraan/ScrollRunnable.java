package com.valsavan.quraan;

import android.widget.ScrollView;

/** Restores the saved scroll offset of the scroll view. */
final class ScrollRunnable implements Runnable {
  ScrollRunnable(Audio43470 player, ScrollView scrollView) {
    this.player = player;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    // x stays 0. ScrollView clamps y to its content height, so the offset only lands after layout.
    scrollView.scrollTo(0, player.trackInfoScrollY);
  }

  private final Audio43470 player;
  private final ScrollView scrollView;
}
