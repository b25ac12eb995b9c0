/*
 * Runs the same request-and-broadcast checks against five IntentService manager classes, each
 * loaded by name from its number. Each request goes straight to the protected onHandleIntent
 * through reflection, and the test then reads the broadcasts that the shadow application recorded.
 * The shell playlist that EXPAND and SAVE work on is passed in through a static setter, and the
 * result is read back through a static getter. Both names differ for Audio43173. The tests cover
 * LOAD (not found, loaded, stale, unreadable), EXPAND with saving, and CANCEL during load, expand
 * and save.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The five playlist managers as their screens use them: request intents in, broadcasts and the
 * saved JSON file out. The host's part (running the IntentService's request) is done here by
 * handing each request to onHandleIntent, and CANCEL to onStartCommand as startService would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}_PlaylistManager")
    public static Collection<Object[]> managers() {
        // Each entry is only the number. setUp and the helpers build the class name, file name,
        // actions and broadcast names from it.
        return Arrays.asList(new Object[][] {{"43173"}, {"43174"}, {"43469"}, {"43470"}, {"43471"}});
    }

    /**
     * Unlike actions and broadcasts, the extra keys carry no screen number, so all five managers
     * share this prefix.
     */
    private static final String EXTRA = "com.valsavan.quraan.PlaylistManager.extra.";

    private final String n;
    private Application app;
    private Class<? extends IntentService> managerClass;
    private String filename;

    public PlaylistManagerTest(String n) {
        this.n = n;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        managerClass = Class.forName("com.valsavan.quraan.Audio" + n + "_PlaylistManager")
                .asSubclass(IntentService.class);
        filename = "Audio" + n + "_playlist.json";
        // Every test starts with no playlist handed over. The expand-without-shell test depends on
        // this.
        handOver(null);
    }

    @Test
    public void firstStartFindsNoFileThenExpandsAndSaves() throws Exception {
        IntentService manager = newManager();
        // 86400000 ms is 24 hours. No file exists yet, so the answer is NOT_LOADED with status
        // NOT_FOUND, in a single broadcast.
        Intent notLoaded = single(handle(manager, load(86400000L)));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Playlist shell = shell();
        handOver(shell);
        // With SAVE_AFTER_EXPANDING set, one EXPAND request answers with two broadcasts in this
        // order: EXPANDED carrying the shell's id, then SAVED carrying the file name.
        List<Intent> answers = handle(manager, expand());
        assertEquals(2, answers.size());
        assertEquals(broadcast("PLAYLIST_EXPANDED"), answers.get(0).getAction());
        assertEquals(shell.getId(), answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("PLAYLIST_SAVED"), answers.get(1).getAction());
        assertEquals(filename, answers.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertExpanded(current());
        assertTrue(savedFile().isFile());
    }

    @Test
    public void laterLoadWithinMaxAgeGivesSavedPlaylist() throws Exception {
        expandAndSave();
        handOver(null);
        Intent loaded = single(handle(newManager(), load(86400000L)));
        assertEquals(broadcast("PLAYLIST_LOADED"), loaded.getAction());
        assertEquals(filename, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertExpanded(current());
    }

    @Test
    public void olderFileIsStaleAndAFileWithNoPlaylistIsAnError() throws Exception {
        expandAndSave();
        handOver(null);
        // 90000000 ms is 25 hours, one hour past the 24-hour limit of the LOAD request, so the
        // file counts as STALE and no playlist is set.
        ageSavedFile(90000000L);
        Intent notLoaded = single(handle(newManager(), load(86400000L)));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        // "{}" parses but holds no playlist, so LOAD answers ERROR_LOADING instead of STALE or
        // NOT_FOUND.
        Files.write(savedFile().toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        notLoaded = single(handle(newManager(), load(86400000L)));
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The stored status, which the screen's next start reads, no longer says LOADING.
        assertEquals("ERROR_LOADING", app.getSharedPreferences("com.valsavan.quraan.Audio" + n + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    @Test
    public void expandWithoutShellPlaylistIsError() throws Exception {
        // No shell has been handed over since setUp cleared it, so EXPAND fails with
        // ERROR_EXPANDING and no file is written.
        Intent error = single(handle(newManager(), expand()));
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(savedFile().exists());
    }

    @Test
    public void cancelDuringLoadOrExpandAnswersCancelled() throws Exception {
        IntentService manager = newManager();
        // CANCEL reaches the manager through onStartCommand while its worker holds a request.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        // One CANCEL, sent before any request, makes this LOAD answer CANCELLED_LOADING. The same
        // instance then also answers the later EXPAND as cancelled, so the cancelled LOAD does not
        // clear it.
        Intent error = single(handle(manager, load(86400000L)));
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        Playlist shell = shell();
        handOver(shell);
        error = single(handle(manager, expand()));
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(shell.getId(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(savedFile().exists());

        // A CANCEL that lands while a save runs (here, as the first track is written) writes
        // nothing and ends in ERROR_SAVING.
        IntentService saving = newManager();
        // A shell with two tracks whose getUri sends CANCEL to the saving manager each time the
        // URI is read, so a CANCEL arrives in the middle of writing the file.
        Playlist twoTracks = shell();
        for (int i = 0; i < 2; i++) {
            twoTracks.add(new AudioItem("track" + i + ".wav", "Track " + i, "", TrackType.ASSET, "", "", "") {
                @Override
                public String getUri() {
                    saving.onStartCommand(request("CANCEL"), 0, 2);
                    return super.getUri();
                }
            });
        }
        handOver(twoTracks);
        Intent save = request("SAVE");
        // SAVE needs only the file name. The playlist it writes is the one handed over.
        save.putExtra(EXTRA + "FILENAME", filename);
        error = single(handle(saving, save));
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(savedFile().exists());
    }

    /**
     * Leaves a saved file from a full EXPAND, which the LOAD tests then read or age.
     */
    private void expandAndSave() throws Exception {
        handOver(shell());
        handle(newManager(), expand());
        assertTrue(savedFile().isFile());
    }

    /** The shell playlist the screen's expandPlaylist builds and hands over. */
    private Playlist shell() {
        // The name follows the same "Audio<n>/playlist_327503_272762_<n>" pattern that
        // assertExpanded expects as the playlist id.
        return new PlaylistExpander(app).setName("Audio" + n + "/playlist_327503_272762_" + n)
                .setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(PlaybackOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setActivityClassName("com.valsavan.quraan.Audio" + n)
                .build();
    }

    /**
     * The expanded playlist must keep the shell's id and hold one track per entry of the screen's
     * files array, with URIs and titles in array order.
     */
    private void assertExpanded(Playlist playlist) {
        String[] files = array("files");
        String[] titles = array("titles");
        assertEquals("Audio" + n + "/playlist_327503_272762_" + n, playlist.getId());
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).getUri());
            assertEquals(titles[i], playlist.getItem(i).getTitle());
        }
    }

    private Intent load(long maxAge) {
        Intent intent = request("LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The EXPAND request as the screen's expandPlaylist sends it. */
    private Intent expand() {
        Intent intent = request("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", arrayId("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Gives each action the manager's own prefix and names the manager class as the component, as
     * a screen's start request would.
     */
    private Intent request(String action) {
        return new Intent("com.valsavan.quraan.Audio" + n + ".PlaylistManager.action." + action, null,
                app, managerClass);
    }

    private String broadcast(String name) {
        return "com.valsavan.quraan.Audio" + n + ".PlaylistManager.broadcast." + name;
    }

    private int arrayId(String kind) {
        return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(arrayId(kind));
    }

    /** Moves the save time the file records back by the given age. */
    private void ageSavedFile(long ageMillis) throws Exception {
        byte[] bytes = Files.readAllBytes(savedFile().toPath());
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        json.put("savedTimeMillis", json.getLong("savedTimeMillis") - ageMillis);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File savedFile() {
        return new File(app.getFilesDir(), filename);
    }

    private IntentService newManager() {
        // create() runs the service's onCreate. Requests are then passed to it directly, without
        // going through startService.
        return Robolectric.buildService(managerClass).create().get();
    }

    /** Runs one request on the manager and returns the broadcasts it sent, each in CATEGORY_DEFAULT. */
    private List<Intent> handle(IntentService manager, Intent intent) throws Exception {
        // Clearing first makes the returned list hold only this request's broadcasts. Idling the
        // main looper lets anything the request posted there run before the list is read.
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is protected, so the test reaches it by reflection. getDeclaredMethod
        // requires the manager class itself to declare it.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
        }
        return sent;
    }

    private static Intent single(List<Intent> sent) {
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    // Audio43173 calls the static hand-over under its own names.
    private void handOver(Playlist playlist) throws Exception {
        String name = "43173".equals(n) ? "setPlaylist" : "setCurrentPlaylist";
        // The setter is static, so it is invoked with a null target.
        managerClass.getDeclaredMethod(name, Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        String name = "43173".equals(n) ? "getPlaylist" : "getCurrentPlaylist";
        return (Playlist) managerClass.getDeclaredMethod(name).invoke(null);
    }
}
