/*
 * Runs SetRingtoneService synchronously on the test thread for each ringtone type and checks the
 * broadcast it ends with. Checks the MediaStore row behind the new default URI and the copied
 * file, and checks that an unreadable item ends in the error broadcast. The private run helper
 * builds the intent, runs the work and returns the last broadcast's action, so each test reads
 * only the outcome of its own call.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it: an asset track, its playlist folder and the
 * RingtoneManager type. The work runs on the test's thread (onHandleIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The playlist folder the track names resolve against; TrackInfoTest reads track1.wav from the
     * same folder.
     */
    private static final String FOLDER = "Audio43173/playlist_327503_272762_43173";

    /**
     * Robolectric's application, whose shadow records every sent broadcast for run to read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", type);
        // create() runs the service's onCreate first; calling onHandleIntent directly then does
        // the work before returning, with no worker thread to wait for.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts pile up across calls within one test, so the last one in the list belongs to
        // this call.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() {
        AudioItem item = new AudioItem("track1.wav", "Track one", "", TrackType.ASSET, "", "", "");
        String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // The three arrays are matched by index, so their orders must agree: index 1 is the
        // notifications directory, IS_NOTIFICATION and TYPE_NOTIFICATION.
        for (int i = 0; i < 3; i++) {
            assertEquals("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET", run(item, types[i]));

            // Registered with its flag, as the default of its type, in the public directory
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default URI points at a MediaStore row, so its columns show how the service
            // registered the file.
            Cursor cursor = app.getContentResolver().query(ringtone, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            for (int j = 0; j < 3; j++) {
                // Only the flag of the type just set may be 1; for i = 2 (alarm) IS_RINGTONE and
                // IS_NOTIFICATION must read 0 and IS_ALARM 1.
                assertEquals(i == j ? 1 : 0, cursor.getInt(cursor.getColumnIndex(flags[j])));
            }
            File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            cursor.close();
            // (Robolectric's getExternalStoragePublicDirectory is not under its external storage, and
            // its MediaStore gives every file a unique name.)
            assertEquals(new File(Environment.getExternalStorageDirectory(), directories[i]), file.getParentFile());
            // A fixed byte count, so an empty or partial copy fails here.
            assertEquals(8044, file.length());
        }
    }

    @Test
    public void unreadableItemSendsError() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET, "", "", "");
        // missing.wav must yield ERROR rather than RINGTONE_SET.
        assertEquals("com.valsavan.quraan.SetRingtoneService.ERROR", run(item, RingtoneManager.TYPE_RINGTONE));
    }
}
