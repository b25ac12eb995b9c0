/*
 * Exercises the playlist model against the Audio43173 screen's resource arrays: PlaylistExpander
 * builds playlists from resource ids or from plain string arrays, Playlist moves through tracks by
 * index, repeat mode and shuffle, PlaylistFileStore writes a playlist to the app's private files
 * and reads it back, and AudioItem passes through a Parcel. Robolectric provides the application
 * context, so resources and private files behave as they do on a device.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model as the screens and the playlist managers use it. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Serves as both the playlist's name and its folder, as the first builder test checks through
     * getFolder.
     */
    private static final String NAME = "Audio43173/playlist_327503_272762_43173";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen's full three-track playlist (two local files, then a live stream at index
     * 2) through the resource-id form of the builder, with sequential order and no repeat.
     */
    private Playlist screenPlaylist() {
        return new PlaylistExpander(context).setName(NAME)
                .setTracks(context, R.array.Audio43173_track_files, R.array.Audio43173_track_titles,
                        R.array.Audio43173_track_descriptions, R.array.Audio43173_track_types)
                .setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(PlaybackOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setActivityClassName("com.valsavan.quraan.Audio43173")
                .build();
    }

    private String[] array(int id) {
        return context.getResources().getStringArray(id);
    }

    /** The order the tracks play in, from no current track on. */
    private static List<Integer> playSequence(Playlist playlist) {
        List<Integer> sequence = new ArrayList<Integer>();
        // With -1 as the current index, the first moveToNext lands on the first position of the
        // play order. Calling it size() times then records each position once, so a sequential
        // three-track playlist gives [0, 1, 2].
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < playlist.size(); i++) {
            playlist.moveToNext(AdvanceReason.MANUAL);
            sequence.add(playlist.getCurrentIndex());
        }
        return sequence;
    }

    @Test
    public void builderMakesTheScreensTracksFromItsArrays() {
        Playlist playlist = screenPlaylist();

        assertEquals(3, playlist.size());
        assertEquals(NAME, playlist.getFolder());
        assertEquals("track1.wav", playlist.getItem(0).getUri());
        assertTrue(playlist.getItem(0).getType().isLocal());
        assertEquals("Live stream", playlist.getItem(2).getTitle());
        assertTrue(playlist.getItem(2).getType().isLiveStream());
    }

    @Test
    public void managerFormFillsTheScreensShell() {
        // A shell has a name and source but no tracks, so it reports size 0.
        Playlist shell = new PlaylistExpander(context).setName(NAME)
                .setSource(PlaylistSource.AUTOMATIC).build();
        assertEquals(0, shell.size());

        // The string-array form of the builder copies the shell's id, title, description, author,
        // date and empty track list, then appends the three tracks. The result still counts as the
        // same playlist as the shell.
        Playlist expanded = new PlaylistExpander(shell.getId(), shell.getTitle())
                .withDescription(shell.getDescription()).withAuthor(shell.getAuthor())
                .withCreationDate(shell.getCreationDate()).withTracks(shell.getTracks())
                .withTracks(array(R.array.Audio43173_track_files), array(R.array.Audio43173_track_titles),
                        array(R.array.Audio43173_track_descriptions), array(R.array.Audio43173_track_types))
                .build();

        assertTrue(expanded.isSamePlaylist(shell));
        assertEquals(3, expanded.size());
        assertEquals("The live stream of screen 43173", expanded.getItem(2).getDetail());
    }

    @Test
    public void arraysThatAreEmptyOrOfDifferentLengthsBuildNothing() {
        String[] files = array(R.array.Audio43173_track_files);
        String[] types = array(R.array.Audio43173_track_types);
        // Cutting the titles to 2 entries against 3 files, descriptions and types makes the
        // lengths differ, and build() must then return null.
        String[] twoTitles = Arrays.copyOf(array(R.array.Audio43173_track_titles), 2);

        assertNull(new PlaylistExpander(NAME, null).withTracks(files, twoTitles, files, types).build());
    }

    @Test
    public void aCancelledExpanderBuildsNothingAndStaysCancelled() {
        PlaylistExpander expander = new PlaylistExpander(NAME, null);
        // Cancelling before build() means build() returns null, and isCancelled() still reports
        // true afterwards.
        expander.cancel();

        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void onlyARemoteEntryMakesThePlaylistExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio43173_track_types,
                R.array.Audio43173_track_files));

        // The same screen without its live stream: assets only.
        final Resources base = context.getResources();
        // A context whose Resources cut every string array to its first two entries. Because the
        // types and files arrays are cut alike, they still line up, but the stream at index 2 is
        // gone.
        Context assetsOnly = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return Arrays.copyOf(base.getStringArray(id), 2);
                    }
                };
            }
        };
        assertFalse(Playlist.isExpandable(assetsOnly, R.array.Audio43173_track_types,
                R.array.Audio43173_track_files));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        Playlist playlist = screenPlaylist();
        // Each of these four settings differs from what screenPlaylist() sets, so the round trip
        // proves that every one of them is saved and restored.
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        playlist.setPlayerState(PlayerState.Paused);
        // The store that takes a playlist writes it. The no-argument store reads a file, and
        // createPlaylist then turns what it read into a Playlist.
        PlaylistFileStore saver = new PlaylistFileStore(playlist);
        saver.save(context, "Audio43173_playlist.json");

        PlaylistFileStore loader = new PlaylistFileStore();
        loader.load(context, "Audio43173_playlist.json");
        Playlist loaded = loader.createPlaylist(context);

        assertFalse(loader.hasFailed());
        // The save time is written into the file and read back unchanged. PlaylistManagerTest
        // edits this same field to age a file.
        assertEquals(saver.savedTimeMillis, loader.savedTimeMillis);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(PlaybackOrder.SHUFFLE, loaded.getPlaybackOrder());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlayerState.Paused, loaded.getPlayerState());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            AudioItem copy = loaded.getItem(i);
            assertEquals(item.getUri(), copy.getUri());
            assertEquals(item.getTitle(), copy.getTitle());
            assertEquals(item.getDetail(), copy.getDetail());
            assertEquals(item.getType(), copy.getType());
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileThrowsFileNotFound() throws Exception {
        // A file that does not exist makes load() throw, instead of returning with hasFailed()
        // set.
        new PlaylistFileStore().load(context, "no_such_playlist.json");
    }

    @Test
    public void aFileWithoutAPlaylistFails() throws Exception {
        // This file is valid JSON but holds no playlist. Reading it works, but the store reports
        // failure and createPlaylist returns null.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"id\": 1}".getBytes("UTF-8"));
        out.close();

        PlaylistFileStore loader = new PlaylistFileStore();
        loader.load(context, "broken.json");

        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheIndexOrderAndWrap() {
        Playlist playlist = screenPlaylist();

        assertEquals(Arrays.asList(0, 1, 2), playSequence(playlist));
        // After playSequence the current index is 2. One more manual next wraps round to 0, and
        // previous from 0 wraps back to 2.
        playlist.moveToNext(AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
        Playlist playlist = screenPlaylist();
        // Index 2 is the last track, so each AUTOMATIC advance below is the end-of-track case.
        // ONE_TRACK stays on 2 and returns true, OFF returns false and keeps 2, and ALL_TRACKS
        // wraps to 0.
        playlist.setCurrentIndex(2);

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        assertFalse(playlist.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(playlist.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderAndKeepsEveryTrack() {
        Playlist playlist = screenPlaylist();
        // The first sequence follows the order that switching to SHUFFLE gives. The second follows
        // the order after shuffle(). The two must differ, yet the second must still hold 0, 1 and
        // 2 exactly once each: the set has three members and the list has three entries.
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        List<Integer> first = playSequence(playlist);

        playlist.shuffle();
        List<Integer> second = playSequence(playlist);

        assertNotEquals(first, second);
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(second));
        assertEquals(3, second.size());
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        // The album is null here, so the test also checks that a null field comes back as null.
        AudioItem item = new AudioItem("http://radio.example.org:8000/Audio43173", "Live stream",
                "The live stream", TrackType.STREAM, "Artist", null, "2020");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(item.getUri(), copy.getUri());
        assertEquals(item.getTitle(), copy.getTitle());
        assertEquals(item.getDetail(), copy.getDetail());
        assertEquals(TrackType.STREAM, copy.getType());
        assertEquals("Artist", copy.getArtist());
        assertNull(copy.getAlbum());
        assertEquals("2020", copy.getYear());
    }
}
