/*
 * Reads audio tags from an asset file descriptor on a background thread and hands the result to a
 * listener on the UI thread. doInBackground points a retriever at the descriptor's byte range,
 * read builds the metadata from its tags, and onPostExecute delivers it unless the task was
 * cancelled. onCancelled drops the listener.
 */
package com.valsavan.quraan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Task to asynchronously fetch metadata for the current audio track
 *  and report back to the listener. */
public final class TrackMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata>
implements DownloadTask {
	
	private MediaMetadataListener listener;

	public TrackMetadataTask(MediaMetadataListener listener) {
		this.listener = listener;
	}

    @Override
    protected final MediaMetadata doInBackground(AssetFileDescriptor... params) {
    	// Create metadata object
    	MediaMetadata metadata = MediaMetadata.empty();
    	
		// Extract metadata
		AssetFileDescriptor afd = params[0];
		// A null descriptor skips parsing, and the empty metadata is returned.
		if (afd != null) {
			// Parse file metadata
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			
			try {
				// Offset and length limit reading to the asset's region within the shared file
				// descriptor, not the whole file.
				retriever.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				
				metadata = read(retriever);
			}
			// Catch exceptions
			catch (IllegalArgumentException exception) {
				// Any parse failure leaves metadata as the empty value, which is still delivered.
				exception.printStackTrace();
			}
			// Catch runtime exceptions
			catch (RuntimeException exception) {
				exception.printStackTrace();
			}
			finally {
				try {
					// The retriever is released on every path, including after a parse failure.
					retriever.release();
				}
				catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
        
        return metadata;
    }

    /**
     * Reads the metadata of the retriever's data source, shared with UrlTrackInfoTask.
     */
    static MediaMetadata read(MediaMetadataRetriever retriever) {
		MediaMetadataBuilder builder = new MediaMetadataBuilder();
		builder.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		
		// Fall back to album artist if no artist is available
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : 
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		builder.setArtist(artist);
		builder.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		builder.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		builder.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		builder.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		
		return builder.build();
    }

    @Override
    protected final void onPostExecute(MediaMetadata metadata) {
    	// Delivery runs on the UI thread; a null listener or a cancelled task gets nothing.
    	if (!this.isCancelled() && this.listener != null) {
    		this.listener.onMetadata(metadata);
    	}
    }

	@Override
	protected final void onCancelled() {
		// Dropping the listener stops any later delivery and releases the reference to it.
		this.listener = null;
	}
}
