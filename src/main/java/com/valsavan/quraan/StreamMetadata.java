package com.valsavan.quraan;

/**
 * The status of a SHOUTcast stream, as its server reports it on the 7.html page:
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate
 * and the title of the song playing.
 */
public final class StreamMetadata {
	/** Returned when no status could be read. Callers compare against it by identity. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
	
	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int totalListeners;
	private final int bitrate;
	private final String title;
	
	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int totalListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.totalListeners = totalListeners;
		this.bitrate = bitrate;
		this.title = title;
	}
	
	/** The single instance standing for "no status". */
	public static StreamMetadata empty() {
		return EMPTY;
	}
	
	public int getCurrentListeners() {
		return currentListeners;
	}
	
	/** 1 while the server has a source, 0 when it has none. */
	public int getStatus() {
		return status;
	}
	
	public int getPeakListeners() {
		return peakListeners;
	}
	
	public int getMaxListeners() {
		return maxListeners;
	}
	
	/** The number of unique listeners (distinct addresses). */
	public int getTotalListeners() {
		return totalListeners;
	}
	
	/** The stream's bitrate in kbit/s. */
	public int getBitrate() {
		return bitrate;
	}
	
	/** The title of the song playing; an empty string when the server reports none. */
	public String getTitle() {
		return title;
	}
}
