package com.valsavan.quraan;

/**
 * Metadata read from an audio file. Built by MediaMetadataBuilder; any value the file does
 * not hold is null.
 */
public final class MediaMetadata {
	/** Returned when no metadata could be read. */
	private static final MediaMetadata EMPTY = new MediaMetadata("", "", "", "", "", "");
	
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;
	
	MediaMetadata(String title, String artist, String album, String year, String duration,
			String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}
	
	/** The single instance standing for "no metadata"; all its values are empty. */
	public static MediaMetadata empty() {
		return EMPTY;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getYear() {
		return year;
	}
}
