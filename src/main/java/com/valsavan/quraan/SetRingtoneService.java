package com.valsavan.quraan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
			String uri = item.getUri();
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + uri);
			} else {
				in = new URL(uri).openStream();
			}
			Uri ringtoneUri;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The MediaStore makes the file in the public directory; it is written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (ringtoneUri == null) {
						throw new IOException("The MediaStore did not take " + name);
					}
					copy(in, getContentResolver().openOutputStream(ringtoneUri));
				} else {
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					ringtoneUri = getContentResolver().insert(
							MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (ringtoneUri == null) {
						throw new IOException("The MediaStore did not take " + file);
					}
				}
			} finally {
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} catch (IOException e) {
			action = "com.valsavan.quraan.SetRingtoneService.ERROR";
		} catch (SecurityException e) {
			// Writing the system settings or the MediaStore was not allowed.
			action = "com.valsavan.quraan.SetRingtoneService.ERROR";
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
	
	/**
	 * Copies the whole stream and closes the output.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
