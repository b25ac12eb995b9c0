package com.valsavan.quraan;

/** Implementation of stream info listener for retrieving stream metadata info.
 *  This is invoked once the stream metadata results are retrieved. */
final class TrackInfoListener implements StreamInfoListener {
	final Audio43173 activity;
    /// Reference to the track we are reading info for
	final AudioItem item;
	
	TrackInfoListener(Audio43173 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamMetadata metadata) {
		// Hide pending dialog
		activity.removeDialog(Audio43173.PROGRESS_DIALOG);
		
		Audio43173.clearTrackInfo(activity);
		
		// Use the stream metadata only if it is valid
		if (metadata != null && metadata != StreamMetadata.empty()) {
			// The separator is used twice to leave a blank line between the item title and the
			// stream title, as in "Title\n\nStream".
			String separator = System.getProperty("line.separator");
			
			// Update shoutcast specific metadata
			// Recreate the title
			if (metadata.getTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + separator + separator + metadata.getTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			// A status of 0 shows as offline and any other value as online. Each listener count
			// and the bitrate follow on a line of their own.
			activity.trackInfoShoutcast = 
					(metadata.getStatus() != 0 ? 
							activity.getString(R.string.metadata_status_online) + separator : 
							activity.getString(R.string.metadata_status_offline) + separator) +
					activity.getString(R.string.metadata_current_listeners, 
											metadata.getCurrentListeners(), metadata.getTotalListeners()) + separator +
					activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator +
					activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator +
					activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		
		// This path never fills artist, album or year, so they are blanked explicitly.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDetail();
		Audio43173.updateTrackInfoFields(activity);
		
		// Show the metadata dialog
		activity.showingTrackInfo = true;
		// All fields are set before prepareTrackInfo and showDialog, so the dialog shows this
		// track's values.
		Audio43173.prepareTrackInfo(activity);
		activity.showDialog(Audio43173.TRACK_INFO_DIALOG);
		
		// Log the track info dialog pop up action
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
