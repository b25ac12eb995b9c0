package com.valsavan.quraan;

import android.widget.ScrollView;

/**
 * Re-applies the saved vertical scroll offset of the scroll view.
 */
final class ScrollToEndRunnable implements Runnable {
  ScrollToEndRunnable(Audio43471 player, ScrollView scrollView) {
    this.player = player;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    // x stays 0. ScrollView clamps y to its content height, so the offset only lands after layout.
    scrollView.scrollTo(0, player.trackInfoScrollY);
  }

  private final Audio43471 player;
  private final ScrollView scrollView;
}
