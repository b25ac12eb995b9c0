package com.valsavan.quraan;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class TrackInfoErrorRunnable3 implements Runnable {
  TrackInfoErrorRunnable3(Audio43469 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Remove the "Loading..." dialog
    player.removeDialog(3);

    // The task is stopped before the fields are filled. Every metadata field is blanked so nothing
    // carries over from an earlier item.
    player.pendingItem = null;
    player.trackInfoTask = null;

    player.trackInfoTitle = item.getTitle();
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";

    player.trackInfoDescription = item.getDetail();
    // A new info dialog opens at the top.
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  private final Audio43469 player;
  private final AudioItem item;
}
