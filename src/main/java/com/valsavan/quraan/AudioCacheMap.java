/*
 * Holds the state of each cached audio uri and moves it between components: AudioCacheLoader wraps
 * a deserialized map in it, AudioCacheSaver writes its items while holding its lock, and it
 * crosses intents as a Parcelable. Reads of an unknown uri go through getItem and get
 * CacheItem.empty() without adding an entry. The listener hears only real state changes.
 */
package com.valsavan.quraan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to {@link CacheItem}. setStatus and setFilePath add an entry
 * for a uri that has none; the other setters change existing entries only. The methods are
 * synchronized because the cache tasks read the map off the main thread.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	
	/** Stands for "no cache"; AudioCacheService replaces it with a fresh map. */
	static final AudioCacheMap Null=new AudioCacheMap();
	
	/**
	 * Package-private so AudioCacheSaver can serialize it directly, which it does only while
	 * synchronized on this map.
	 */
	final HashMap<String, CacheItem> items;
	
	/** Not parcelled: each owner sets its own */
	private AudioCacheListener listener;
	
	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}
	
	/**
	 * Keeps the given map as it is, so both references see the same changes.
	 */
	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items=items;
	}
	
	@Override
	public final synchronized boolean isCached(String uri) {
		CacheItem item=this.items.get(uri);
		// An entry counts as cached only once its file path is non-empty; an entry that has only a
		// state is not cached.
		return (item!=null && item.filePath.length()>0);
	}
	
	@Override
	public final synchronized boolean hasItem(String uri) {
		return this.items.containsKey(uri);
	}
	
	@Override
	public final synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}
	
	@Override
	public final synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}
	
	@Override
	public final synchronized String getAlternatePath(String uri) {
		// Example: a uri whose entry has path "/x/a.mp3" gives that path; a uri with no cached
		// file gives the uri itself.
		return (isCached(uri) ? getFilePath(uri) : uri);
	}
	
	@Override
	public final String getAudioCacheDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+"/Android/data/com.valsavan.quraan/files/audio";
	}
	
	/**
	 * The file name is the uri with every character that is not a letter, a digit, '.', '-' or
	 * '_' replaced by '_'.
	 */
	@Override
	public final String createFilePath(String uri) {
		return getAudioCacheDir()+"/"+uri.replaceAll("[^A-Za-z0-9._-]", "_");
	}
	
	@Override
	public final synchronized void setProgressStatus(String uri, int bytesRead, CacheState status) {
		// Status first: setStatus creates a missing entry, so setProgress then finds it and the
		// progress is not dropped.
		setStatus(uri, status);
		setProgress(uri, bytesRead);
	}
	
	@Override
	public final synchronized void setFilePath(String uri, String path) {
		getOrCreate(uri).filePath=path;
	}
	
	@Override
	public final synchronized void setProgress(String uri, int progress) {
		// Unlike setStatus, this adds no entry; progress for an unknown uri is ignored.
		CacheItem item=this.items.get(uri);
		if(item!=null) {
			item.progress=progress;
		}
	}
	
	@Override
	public final synchronized void setStatus(String uri, CacheState status) {
		CacheItem item=getOrCreate(uri);
		// Setting the same state twice calls the listener once; the listener runs while this map's
		// lock is held.
		if(item.state!=status) {
			item.state=status;
			if(this.listener!=null) {
				this.listener.onStatusChanged(uri, status);
			}
		}
	}
	
	@Override
	public final synchronized void setDownloadFlag(String uri, boolean flag) {
		CacheItem item=this.items.get(uri);
		if(item!=null) {
			item.downloadFlag=flag;
		}
	}
	
	@Override
	public final synchronized void setListener(AudioCacheListener listener) {
		this.listener=listener;
	}
	
	@Override
	public final synchronized CacheItem getItem(String uri) {
		CacheItem item=this.items.get(uri);
		return (item!=null ? item : CacheItem.empty());
	}
	
	private CacheItem getOrCreate(String uri) {
		CacheItem item=this.items.get(uri);
		if(item==null) {
			item=new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}
	
	// -----------------------------------------------------------------------
	// Parcelable implementation
	// -----------------------------------------------------------------------
	
	@Override
	public final int describeContents() {
		return 0;
	}
	
	@Override
	public final synchronized void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the reads in createFromParcel; the listener is not
		// written.
		dest.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item=entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
			dest.writeInt(item.downloadFlag ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR=new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map=new AudioCacheMap();
			int size=source.readInt();
			for(int i=0; i<size; i++) {
				CacheItem item=new CacheItem();
				String uri=source.readString();
				// valueOf throws if the name matches no CacheState constant.
				item.state=CacheState.valueOf(source.readString());
				item.filePath=source.readString();
				item.progress=source.readInt();
				item.downloadFlag=(source.readInt()!=0);
				map.items.put(uri, item);
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
