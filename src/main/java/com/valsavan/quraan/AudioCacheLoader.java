package com.valsavan.quraan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads an audio cache from the app's private file named by FILENAME and answers with LOADED,
 * carrying the cache as AUDIO_CACHE, or ERROR when the file cannot be read; both carry the same
 * FILENAME. A file that does not exist loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
		AudioCacheMap cache;
		
		if(!getFileStreamPath(fileName).exists()) {
			// Nothing saved yet
			cache=new AudioCacheMap();
		}
		else {
			try {
				ObjectInputStream in=new ObjectInputStream(openFileInput(fileName));
				try {
					cache=new AudioCacheMap((HashMap<String, CacheItem>)in.readObject());
				}
				finally {
					in.close();
				}
			}
			catch(IOException | ClassNotFoundException e) {
				Intent error=new Intent(broadcastError);
				error.addCategory(Intent.CATEGORY_DEFAULT);
				error.putExtra(AudioCacheService.extraFileName, fileName);
				sendBroadcast(error);
				return;
			}
		}
		
		Intent loaded=new Intent(broadcastLoaded);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(AudioCacheService.extraFileName, fileName);
		loaded.putExtra(AudioCacheService.extraAudioCache, cache);
		sendBroadcast(loaded);
	}
	
	static final String
			broadcastLoaded="com.valsavan.quraan.AudioCacheLoader.broadcast.LOADED",
			broadcastError="com.valsavan.quraan.AudioCacheLoader.broadcast.ERROR";
}
