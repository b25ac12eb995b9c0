package com.valsavan.quraan;

/**
 * Shows the track info dialog with only title and description after metadata retrieval has failed.
 */
final class InfoErrorRunnable implements Runnable {
	final Audio43470 activity;
    /// Reference to the track we are reading info for
	final AudioItem item;
	
	InfoErrorRunnable(Audio43470 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Hide pending dialog
		activity.removeDialog(3);
		
		// Reset the track info
		activity.pendingInfoItem = null;
		activity.infoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// Metadata might not be in file at all or an error might have happened
		// while retrieving it
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDetail();
		// A new info dialog opens at the top
		activity.trackInfoScrollY = 0;
		
		// Even if metadata process errors out, go ahead and show the dialog
		// to the user
		activity.showingTrackInfo = true;
		// The flag is set with the dialog so the cancel listener can clear it later.
		activity.showDialog(2);
		
		// Analytics
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
