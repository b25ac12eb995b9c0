package com.valsavan.quraan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, the
 * RingtoneManager types). The track's audio, an asset of AUDIO_FOLDER or a URL, is copied into the
 * matching public directory and registered in the MediaStore with the matching flag. Answers
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		
		String action = "com.valsavan.quraan.SetRingtoneService.RINGTONE_SET";
		try {
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			File file = copyAudio(item, folder, Environment.getExternalStoragePublicDirectory(directory));
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			
			// An earlier copy of the same file is registered only once.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			Uri ringtoneUri = getContentResolver().insert(contentUri, values);
			if (ringtoneUri == null) {
				throw new IOException("The MediaStore did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} catch (IOException e) {
			action = "com.valsavan.quraan.SetRingtoneService.ERROR";
		} catch (SecurityException e) {
			// Writing the system settings was not allowed.
			action = "com.valsavan.quraan.SetRingtoneService.ERROR";
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
	
	/**
	 * Copies the asset folder/uri, or the URL, to a file of the same name in the directory.
	 */
	private File copyAudio(AudioItem item, String folder, File directory) throws IOException {
		String uri = item.getUri();
		File file = new File(directory, uri.substring(uri.lastIndexOf('/') + 1));
		directory.mkdirs();
		
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + uri);
		} else {
			in = new URL(uri).openStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}
}
