package com.valsavan.quraan;

/**
 * The audio cache: for each uri, the state of its audio, the file it is downloaded to, its
 * playback progress and its download flag.
 */
public interface AudioCacheStore {
	/**
	 * @return {@code true} if {@code uri} has a file in the cache
	 */
	boolean isCached(String uri);
	
	/**
	 * @return {@code true} if the cache holds an entry for {@code uri}
	 */
	boolean hasItem(String uri);
	
	/**
	 * @return The state of {@code uri}
	 */
	CacheState getStatus(String uri);
	
	/**
	 * @return The path of the cached file of {@code uri}
	 */
	String getFilePath(String uri);
	
	/**
	 * @return Where the audio of {@code uri} is read from: its cached file, or else the uri
	 */
	String getAlternatePath(String uri);
	
	/**
	 * @return The directory that holds the cached files
	 */
	String getAudioCacheDir();
	
	/**
	 * @return A path in the cache directory for the file of {@code uri}
	 */
	String createFilePath(String uri);
	
	/**
	 * Sets the progress and the state of {@code uri} in one step.
	 */
	void setProgressStatus(String uri, int bytesRead, CacheState status);
	
	void setFilePath(String uri, String path);
	
	void setProgress(String uri, int progress);
	
	void setStatus(String uri, CacheState status);
	
	void setDownloadFlag(String uri, boolean flag);
	
	/**
	 * @param listener Told of every status change, or {@code null}
	 */
	void setListener(AudioCacheListener listener);
	
	/**
	 * @return The entry of {@code uri}, or {@link CacheItem#empty()}
	 */
	CacheItem getItem(String uri);
}
