package com.valsavan.quraan;

/** Implementation of audio metadata info listener that allows displaying audio track
 *  metadata information in a suitable fashion */
final class InfoResultListener implements MediaMetadataListener {
	
	final Audio43470 activity;
    /// Track for which we're showing metadata
	final AudioItem item;
	
	InfoResultListener(Audio43470 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Null metadata blanks artist, album and year rather than leaving values from an earlier
	 * track.
	 */
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Hide pending dialog
		activity.removeDialog(3);
		
		activity.pendingInfoItem = null;
		
		// Update title
		activity.trackInfoTitle = item.getTitle();
		
		if (metadata != null) {
			// Update appropriate metadata attributes.
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else {
			// Metadata might not be in file at all or an error might have happened
			// while retrieving it
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
			
		// This listener never has stream data, so the shoutcast text is emptied.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetail();
		// A new info dialog opens at the top
		activity.trackInfoScrollY = 0;
		
		// Show the metadata dialog
		activity.showingTrackInfo = true;
		// Fields are set before the task is dropped and the dialog shown, so the dialog shows
		// this track.
		activity.infoTask = null;
		activity.showDialog(2);
		
		// Log the track info dialog pop up action
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
