/*
 * Closes dialog 3, clears the player's track-info state and task, fills the fields from the item
 * alone, then shows dialog 2 and logs an analytics event.
 */
package com.valsavan.quraan;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Audio43174 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Remove the "Loading..." dialog
    player.removeDialog(3);

    Audio43174.clearTrackInfoState(player);
    Audio43174.stopTrackInfoTask(player);

    // All fields are assigned before prepareTrackInfo and showDialog(2) run, the same order the
    // metadata callbacks use.
    player.trackInfoTitle = item.getTitle();
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";

    player.trackInfoDescription = item.getDetail();
    Audio43174.prepareTrackInfo(player);
    player.showingTrackInfo = true;
    player.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  private final Audio43174 player;
  private final AudioItem item;
}
