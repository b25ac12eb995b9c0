package com.valsavan.quraan;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Task to asynchronously read the status of a SHOUTcast stream from its server's 7.html page
 *  and report back to the listener. */
public final class TrackInfoTask extends AsyncTask<String, Void, StreamMetadata>
implements DownloadTask {
	
	/** The status page holds one line, e.g. <body>3,1,7,32,2,128,Song title</body>. */
	private static final String STATUS_PAGE = "/7.html";
	
	/** The status line is short; whatever is longer is not one (a server may send audio). */
	private static final int MAX_PAGE_LENGTH = 8192;
	
	private static final int TIMEOUT_MILLIS = 15000;
	
	private StreamInfoListener listener;

	public TrackInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

    /**
     * Only params[0], the stream's URL, is read; the status page is asked of the same scheme,
     * host and port. Any failure returns StreamMetadata.empty().
     */
    @Override
    protected final StreamMetadata doInBackground(String... params) {
    	HttpURLConnection connection = null;
    	try {
    		URL stream = new URL(params[0]);
    		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
    		connection = (HttpURLConnection) status.openConnection();
    		connection.setConnectTimeout(TIMEOUT_MILLIS);
    		connection.setReadTimeout(TIMEOUT_MILLIS);
    		// SHOUTcast servers answer the status page only to browsers; others get the stream.
    		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    		
    		// Read the page, at most MAX_PAGE_LENGTH characters of it
    		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
    		StringBuilder page = new StringBuilder();
    		char[] buffer = new char[1024];
    		int count;
    		while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
    			page.append(buffer, 0, count);
    		}
    		reader.close();
    		
    		return parse(page.toString());
    	}
    	// Malformed URLs, refused connections and timeouts all end here
    	catch (IOException exception) {
    		exception.printStackTrace();
    	}
    	finally {
    		if (connection != null) {
    			connection.disconnect();
    		}
    	}
    	return StreamMetadata.empty();
    }

    /**
     * Reads CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * from the page's body. The song title is last and may itself hold commas. A page that is not
     * such a status line gives StreamMetadata.empty().
     */
    private static StreamMetadata parse(String page) {
    	String lower = page.toLowerCase();
    	int start = lower.indexOf("<body>");
    	int end = lower.indexOf("</body>");
    	if (start < 0 || end < start) {
    		return StreamMetadata.empty();
    	}
    	
    	String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    	if (fields.length < 7) {
    		return StreamMetadata.empty();
    	}
    	try {
    		return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
    				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
    				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    	}
    	catch (NumberFormatException exception) {
    		return StreamMetadata.empty();
    	}
    }

    @Override
    protected final void onPostExecute(StreamMetadata metadata) {
    	// A cancelled task never reports, and onCancelled also clears the listener.
    	if (!this.isCancelled() && this.listener != null) {
    		this.listener.onStreamInfo(metadata);
    	}
    }

	@Override
	protected final void onCancelled() {
		// Drops the listener reference so no result is reported after cancellation.
		this.listener = null;
	}
}
