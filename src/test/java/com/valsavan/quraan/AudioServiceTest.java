/*
 * Drives AudioService and its SoundboardService subclass with the intents the screens send, then
 * checks state, broadcasts, position and notification text. setUp builds screen 43173's playlist
 * from resource arrays and binds a service to it. send calls onStartCommand and then idles the
 * main looper, so posted callbacks run before any assertion. Track ends and positions are reached
 * by advancing the looper by a given duration, which also moves the shadow player's clock.
 * broadcasts() flattens each sent broadcast to a short string and clears the list, so each call
 * sees only what is newer.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, observed through the broadcasts it sends.
 * Screen 43173's playlist: two asset clips and a live stream. The player is Robolectric's shadow:
 * every asset opens as the data source "asset" (a 1 s clip), the stream as its URL (2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * URL of the third track, index 2. The shadow player gets a 2000 ms clip for it, and one test
     * makes opening it throw.
     */
    private static final String STREAM = "http://radio.example.org:8000/Audio43173";
    /**
     * Extra key that selects the track to play, as an int index into the playlist.
     */
    private static final String TRACK_INDEX = "com.valsavan.quraan.extra.TRACK_INDEX";

    private Application app;
    private ShadowLooper looper;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
        // Every file-descriptor source maps to the same key, so one MediaInfo entry serves both
        // asset tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) means a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(2000, 0));
        // Built from four parallel resource arrays; the tests rely on three tracks, two asset
        // clips and then the stream.
        playlist = new PlaylistExpander(app).setName("Audio43173/playlist_327503_272762_43173")
                .setTracks(app, R.array.Audio43173_track_files, R.array.Audio43173_track_titles,
                        R.array.Audio43173_track_descriptions, R.array.Audio43173_track_types)
                .build();
        service = bind(AudioService.class);
    }

    /** Binds as a screen's connection does and hands over the playlist. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        T created = Robolectric.buildService(serviceClass).create().get();
        // onBind returns a ServiceBinder whose getService gives the instance to drive, cast back
        // to the requested subclass.
        ServiceBinder binder = (ServiceBinder) created.onBind(new Intent(app, serviceClass));
        @SuppressWarnings("unchecked")
        T bound = (T) binder.getService();
        // The playlist is set and then synced, the same two calls the rebuild test makes when it
        // hands over a new playlist.
        bound.setPlaylist(playlist);
        bound.syncPlaylist();
        return bound;
    }

    private void send(String action, int trackIndex) {
        // Uses the service's runtime class, so after rebinding the intents go to
        // SoundboardService.
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no extra, which is how pause, stop, skip and rewind are sent.
        if (trackIndex >= 0) {
            intent.putExtra(TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        looper.idle();
    }

    /** The broadcasts sent since the last call, as "ACTION extra". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Drops the shared prefix, so the full broadcast action name reads just STATE_CHANGED.
            String action = intent.getAction().replace("com.valsavan.quraan.broadcast.", "");
            // Uses the first extra present among state, now-playing text and error message; a seek
            // position overrides them all, giving for example "POSITION_CHANGED 700".
            String extra = intent.getStringExtra("com.valsavan.quraan.extra.STATE");
            if (extra == null) {
                extra = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT");
            }
            if (extra == null) {
                extra = intent.getStringExtra("com.valsavan.quraan.extra.ERROR_MESSAGE");
            }
            if (intent.hasExtra("com.valsavan.quraan.extra.SEEK_POSITION")) {
                extra = "" + intent.getIntExtra("com.valsavan.quraan.extra.SEEK_POSITION", -1);
            }
            sent.add(action + (extra != null ? " " + extra : ""));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private CharSequence notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1; null when none is showing, which the pause and
        // stop tests expect.
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void boundServiceTakesTheScreensPlaylist() {
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isIdle());
        send(service.getPlayAction(), 0);

        // The screen rebuilds its playlist while track one plays and hands it over: the service
        // goes on with the new playlist's own item, and the playlist carries the player's state.
        Playlist rebuilt = new PlaylistExpander(app).setName("Audio43173/playlist_327503_272762_43173")
                .setTracks(app, R.array.Audio43173_track_files, R.array.Audio43173_track_titles,
                        R.array.Audio43173_track_descriptions, R.array.Audio43173_track_types)
                .build();
        // Points the new playlist at index 0, the track now playing, before it is handed over.
        rebuilt.setCurrentIndex(0);
        service.setPlaylist(rebuilt);
        service.syncPlaylist();
        assertSame(rebuilt.getItem(0), service.getCurrentItem());
        assertEquals(PlayerState.Playing, rebuilt.getPlayerState());
        // Once the 1000 ms clip ends, the next item comes from the rebuilt playlist, not the
        // original.
        looper.idleFor(Duration.ofMillis(1000));
        assertSame(rebuilt.getItem(1), service.getCurrentItem());
    }

    @Test
    public void playWithTrackIndexPreparesThenPlaysThatTrack() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(TRACK_INDEX, 1);
        // Sent without idling, so the state is observed before preparation completes.
        service.onStartCommand(play, 0, 1);
        // Before the player is ready: Preparing, and the text already names the track.
        assertTrue(service.isPreparing());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track two", "TRACK_CHANGED", "STATE_CHANGED Preparing"),
                broadcasts());

        // Idling lets preparation finish; since broadcasts() cleared the list, only Playing is
        // new.
        looper.idle();
        assertEquals(List.of("STATE_CHANGED Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        // 400 ms of looper time moves the shadow player to position 400.
        looper.idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());
        assertEquals("Track two (playing)", notificationText());
    }

    @Test
    public void pauseResumesAndTheConditionalActions() {
        send(service.getPlayAction(), 0);
        looper.idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(null, notificationText());
        // While paused, 300 ms more pass but the position stays at 300.
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(300, service.getCurrentPosition());

        // Play on a paused track resumes at 300 instead of restarting.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getCurrentPosition());

        // Each conditional action does nothing when its condition is false. PLAY_IF_PAUSED while
        // playing and PAUSE_IF_PLAYING while paused send no state change, so each pair below adds
        // just one.
        send("com.valsavan.quraan.audio.action.PLAY_IF_PAUSED", -1);
        send("com.valsavan.quraan.audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send("com.valsavan.quraan.audio.action.PAUSE_IF_PLAYING", -1);
        send("com.valsavan.quraan.audio.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // broadcasts() was not called earlier in this test, so the list holds every broadcast
        // since the first play.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track one", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                "STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());
    }

    @Test
    public void stopReturnsToPositionZero() {
        send(service.getPlayAction(), 0);
        looper.idleFor(Duration.ofMillis(500));
        send(service.getStopAction(), -1);
        assertEquals(PlayerState.Stopped, service.getState());
        // Stop releases the prepared player, and the position returns to 0 rather than staying at
        // 500.
        assertEquals(0, service.getCurrentPosition());
        assertFalse(service.isPrepared());
        assertEquals(null, notificationText());
    }

    @Test
    public void skipAndRewindFollowThePlayOrder() {
        send(service.getPlayAction(), 0);
        // send idles after each intent, so two skips in a row land on index 1 and then index 2.
        send(service.getSkipAction(), -1);
        assertEquals("Track two", service.getNowPlayingText());
        send(service.getSkipAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        // Index 2 is the live stream.
        assertTrue(service.isStreaming());
        send(service.getRewindAction(), -1);
        send(service.getRewindAction(), -1);
        // Two rewinds step back from index 2 to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Clears the start-up broadcasts, so the list checked next holds only what follows the end
        // of the clip.
        broadcasts();
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        // With ONE_TRACK, the end of the 1000 ms clip restarts track 0 and sends the full start
        // sequence again.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track one", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        looper.idleFor(Duration.ofMillis(2000));
        // With ALL_TRACKS, the 2000 ms stream at index 2 ends and playback wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.OFF);
        looper.idleFor(Duration.ofMillis(1000));
        // With repeat OFF, each 1000 ms clip end moves one track on: 0 to 1, then 1 to 2.
        assertEquals(1, playlist.getCurrentIndex());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        broadcasts();
        looper.idleFor(Duration.ofMillis(2000));
        // When the last track ends with repeat OFF, only Stopped is sent and the index stays at 2.
        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seekToMovesThePositionAndTellsTheScreens() {
        send(service.getPlayAction(), 1);
        broadcasts();
        service.seekTo(700);
        // seekTo bypasses send, so the looper is idled by hand before the position and broadcast
        // are read.
        looper.idle();
        assertEquals(700, service.getCurrentPosition());
        assertEquals(List.of("POSITION_CHANGED 700"), broadcasts());

        // A live stream has no position to seek to.
        send(service.getPlayAction(), 2);
        broadcasts();
        service.seekTo(700);
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void aTrackThePlayerCannotOpenSendsError() {
        // Opening the stream throws, so preparing track 2 fails: Preparing is followed by Stopped
        // and an error that names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        send(service.getPlayAction(), 2);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Live stream", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Unable to play Live stream"), broadcasts());
    }

    @Test
    public void soundboardPlaysThroughTheSameMachineryAndRestartsOnPlay() {
        // Rebinds to SoundboardService with the same playlist; its intents use the soundboard
        // action prefix.
        service = bind(SoundboardService.class);
        broadcasts();
        send("com.valsavan.quraan.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        // The fourth broadcast since the list was cleared must carry player type 1.
        Intent state = shadowOf(app).getBroadcastIntents().get(3);
        assertEquals(1, state.getIntExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0));
        looper.idleFor(Duration.ofMillis(600));
        assertEquals(600, service.getCurrentPosition());

        send("com.valsavan.quraan.soundboard.action.PLAY", 0);
        // A second PLAY of the same track restarts it at 0 rather than resuming from 600.
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        send("com.valsavan.quraan.soundboard.action.SKIP", -1);
        assertEquals("Track two", service.getNowPlayingText());
        send("com.valsavan.quraan.soundboard.action.STOP", -1);
        assertTrue(service.isStopped());

        // A paused URL sound resumes where it was, though a playlist is set.
        service.onStartCommand(new Intent("com.valsavan.quraan.soundboard.action.URL", Uri.parse(STREAM), app,
                SoundboardService.class), 0, 1);
        // The URL intent carries the stream as its data URI; after 500 ms, a pause and a resume
        // keep position 500 and the URL item, not a playlist track.
        looper.idleFor(Duration.ofMillis(500));
        send("com.valsavan.quraan.soundboard.action.PAUSE", -1);
        send("com.valsavan.quraan.soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().getUri());
        assertEquals(500, service.getCurrentPosition());
    }
}
