package com.valsavan.quraan;

/**
 * Shows the track info dialog with only title and description after metadata retrieval has failed.
 */
final class ErrorInfoTask implements Runnable {
	final Audio43173 activity;
    /// Reference to the track we are reading info for
	final AudioItem item;
	
	ErrorInfoTask(Audio43173 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Hide pending dialog
		activity.removeDialog(Audio43173.PROGRESS_DIALOG);
		
		// Reset and prepare the track info
		Audio43173.clearTrackInfo(activity);
		Audio43173.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();
		// Metadata might not be in file at all or an error might have happened
		// while retrieving it
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetail();
		Audio43173.updateTrackInfoFields(activity);
		
		// Even if metadata process errors out, go ahead and show the dialog
		// to the user
		activity.showingTrackInfo = true;
		// The flag is set with the dialog so the cancel listener can clear it later.
		activity.showDialog(Audio43173.TRACK_INFO_DIALOG);
		
		// Analytics
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
