package com.valsavan.quraan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache of the intent (AUDIO_CACHE) to the app's private file named by
 * FILENAME, and answers with SAVED, CANCELLED (no cache to write) or ERROR, each carrying the
 * same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
		AudioCacheMap cache=intent.getParcelableExtra(AudioCacheService.extraAudioCache);
		
		if(cache==null) {
			// Nothing to write; the file is left as it is
			broadcast(broadcastCancelled, fileName);
			return;
		}
		
		try {
			ObjectOutputStream out=new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				synchronized(cache) {
					out.writeObject(cache.items);
				}
			}
			finally {
				out.close();
			}
		}
		catch(IOException e) {
			broadcast(broadcastError, fileName);
			return;
		}
		
		broadcast(broadcastSaved, fileName);
	}
	
	private void broadcast(String action, String fileName) {
		Intent intent=new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraFileName, fileName);
		sendBroadcast(intent);
	}
	
	static final String
			broadcastSaved="com.valsavan.quraan.AudioCacheSaver.broadcast.SAVED",
			broadcastCancelled="com.valsavan.quraan.AudioCacheSaver.broadcast.CANCELLED",
			broadcastError="com.valsavan.quraan.AudioCacheSaver.broadcast.ERROR";
}
