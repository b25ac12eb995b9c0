package com.valsavan.quraan;

/** Implementation of audio metadata info listener that allows displaying audio track
 *  metadata information in a suitable fashion */
final class MetadataInfoListener implements MediaMetadataListener {
	
	final Audio43173 activity;
    /// Track for which we're showing metadata
	final AudioItem item;
	
	MetadataInfoListener(Audio43173 activity, AudioItem item) {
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
		activity.removeDialog(Audio43173.PROGRESS_DIALOG);
		
		Audio43173.clearTrackInfo(activity);
		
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
			
		// Update shoutcast metadata as well
		activity.trackInfoShoutcast = "";
		// This listener never has stream data, so the shoutcast text is emptied.
		activity.trackInfoDescription = item.getDetail();
		Audio43173.updateTrackInfoFields(activity);
		
		// Show the metadata dialog
		activity.showingTrackInfo = true;
		// Fields are set before prepareTrackInfo and showDialog, so the dialog shows this track.
		Audio43173.prepareTrackInfo(activity);
		activity.showDialog(Audio43173.TRACK_INFO_DIALOG);
		
		// Log the track info dialog pop up action
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
