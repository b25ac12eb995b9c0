package com.valsavan.quraan;

import java.io.Serializable;

/**
 * One entry of the audio cache: the item's state, the path of its file, its playback progress
 * and its download flag. {@link AudioCacheMap} keeps and changes the entries.
 */
public final class CacheItem implements Serializable {
	private static final long serialVersionUID=1L;
	
	/** Returned for keys that are not in the cache */
	private static final CacheItem EMPTY=new CacheItem();
	
	CacheState state=CacheState.NONE;
	String filePath="";
	int progress;
	boolean downloadFlag;
	
	/**
	 * @return The item of a key that is not in the cache: NONE, no file
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
	
	public final CacheState getState() {
		return this.state;
	}
	
	public final boolean hasDownloadFlag() {
		return this.downloadFlag;
	}
}
