package com.valsavan.quraan;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class TrackInfoErrorRunnable2 implements Runnable {
  TrackInfoErrorRunnable2(Audio43471 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Remove the "Loading..." dialog
    player.removeDialog(Audio43471.DIALOG_GETTING_TRACK_INFO);

    // The task is stopped before the fields are filled. Every metadata field is blanked so nothing
    // carries over from an earlier item.
    player.gettingTrackItem = null;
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
    player.showDialog(Audio43471.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  private final Audio43471 player;
  private final AudioItem item;
}
