package com.valsavan.quraan;

/**
 * Displays the provided MediaMetadata (artist, album and year) in the
 * track info dialog, then logs via Analytics.
 */
final class TrackInfoCallback2 implements MediaMetadataListener {
  TrackInfoCallback2(Audio43471 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    // Remove the "Loading..." dialog
    player.removeDialog(Audio43471.DIALOG_GETTING_TRACK_INFO);
    player.gettingTrackItem = null;

    // Title comes from the playlist item
    player.trackInfoTitle = item.getTitle();

    // A null result still opens the dialog, with artist, album and year blank.
    if (metadata != null) {
      // Initialize dialog with metadata
      player.trackInfoArtist = metadata.getArtist();
      player.trackInfoAlbum = metadata.getAlbum();
      player.trackInfoYear = metadata.getYear();
    } else {
      // Failed to get any metadata, display only the item's own details
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }

    // Cleared so stream details from an earlier item never show for this one.
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.getDetail();
    // A new info dialog opens at the top.
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.trackInfoTask = null;
    player.showDialog(Audio43471.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  private final Audio43471 player;
  private final AudioItem item;
}
