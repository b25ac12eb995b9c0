/*
 * Gathers a file's metadata values through setters in any order, then build() passes them to a new
 * MediaMetadata; a value never set reaches it as null.
 */
package com.valsavan.quraan;

/** Collects the values read from an audio file into a MediaMetadata. */
final class MediaMetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;
	
	void setTitle(String title) {
		this.title = title;
	}
	
	void setArtist(String artist) {
		this.artist = artist;
	}
	
	void setAlbum(String album) {
		this.album = album;
	}
	
	void setYear(String year) {
		this.year = year;
	}
	
	void setDuration(String duration) {
		this.duration = duration;
	}
	
	void setGenre(String genre) {
		this.genre = genre;
	}
	
	/**
	 * Each call builds a fresh object from the values held at that moment.
	 */
	MediaMetadata build() {
		return new MediaMetadata(title, artist, album, year, duration, genre);
	}
}
