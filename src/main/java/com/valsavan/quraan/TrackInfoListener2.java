package com.valsavan.quraan;

/**
 * Displays the provided SHOUTcast stream metadata (status, listener
 * counts, bitrate, and track title) in the track info dialog.
 */
final class TrackInfoListener2 implements StreamInfoListener {
  TrackInfoListener2(Audio43471 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamMetadata metadata) {
    // Remove the "Loading..." dialog
    player.removeDialog(Audio43471.DIALOG_GETTING_TRACK_INFO);
    player.gettingTrackItem = null;

    // empty() is compared by identity, so only null or that exact instance takes the fallback.
    if (metadata == null || metadata == StreamMetadata.empty()) {
      // Failed to get any metadata, display the name from the playlist as a fallback
      player.trackInfoTitle = item.getTitle();
      player.trackInfoShoutcast = "";
    } else {
      // Initialize dialog with metadata
      final String NEWLINE = System.getProperty("line.separator");

      // With a stream title, the dialog title spans lines, e.g. "Station" + blank line + "Track".
      if (metadata.getTitle().length() > 0) {
        // Both the name from the playlist and the title from the stream are displayed as the dialog title
        player.trackInfoTitle = item.getTitle() + NEWLINE + NEWLINE + metadata.getTitle();
      } else {
        player.trackInfoTitle = item.getTitle();
      }

      StringBuilder builder = new StringBuilder();
      // Any nonzero status reads as online.
      builder.append(metadata.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline)).append(NEWLINE);
      builder.append(player.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getTotalListeners())).append(NEWLINE);
      builder.append(player.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(NEWLINE);
      builder.append(player.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(NEWLINE);
      builder.append(player.getString(R.string.metadata_bitrate, metadata.getBitrate()));

      player.trackInfoShoutcast = builder.toString();
    }

    // Reset remaining fields and display dialog
    player.trackInfoArtist = "";
    // Stream metadata has no artist, album or year. Blanking them keeps an earlier item's values
    // out.
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoDescription = item.getDetail();
    // A new info dialog opens at the top.
    player.trackInfoScrollY = 0;
    // Marks the info dialog as up until a dismiss or cancel listener clears it.
    player.showingTrackInfo = true;
    player.trackInfoTask = null;
    player.showDialog(Audio43471.DIALOG_TRACK_INFO);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }

  private final Audio43471 player;
  private final AudioItem item;
}
