package com.valsavan.quraan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Task to asynchronously fetch metadata for an audio track at a URL
 *  and report back to the listener. */
public final class UrlTrackInfoTask extends AsyncTask<String, Void, MediaMetadata>
implements DownloadTask {
	
	private MediaMetadataListener listener;

	public UrlTrackInfoTask(MediaMetadataListener listener) {
		this.listener = listener;
	}

    /**
     * Only params[0] is read. A null URL returns MediaMetadata.empty() without touching the
     * retriever.
     */
    @Override
    protected final MediaMetadata doInBackground(String... params) {
    	// Create metadata object
    	MediaMetadata metadata = MediaMetadata.empty();
    	
    	// Parse file metadata
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		// Extract metadata
		String url = params[0];
		if (url != null) {
			// IllegalArgumentException must be caught before RuntimeException, its superclass, or
			// the code will not compile. On either failure, metadata stays the empty instance.
			try {
				retriever.setDataSource(url, new HashMap<String, String>());
				
				metadata = TrackMetadataTask.read(retriever);
			}
			// Catch exceptions
			catch (IllegalArgumentException exception) {
				exception.printStackTrace();
			}
			// Catch runtime exceptions
			catch (RuntimeException exception) {
				exception.printStackTrace();
			}
			finally {
				// Released whether extraction succeeds or throws.
				try {
					retriever.release();
				}
				catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
        
        return metadata;
    }

    @Override
    protected final void onPostExecute(MediaMetadata metadata) {
    	// A cancelled task never reports, and onCancelled also clears the listener.
    	if (!this.isCancelled() && this.listener != null) {
    		this.listener.onMetadata(metadata);
    	}
    }

	@Override
	protected final void onCancelled() {
		// Drops the listener reference so no result is reported after cancellation.
		this.listener = null;
	}
}
