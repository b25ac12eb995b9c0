package com.valsavan.quraan;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * A screen uses it as a builder on the UI thread: without setTracks it builds the empty playlist
 * that carries the name and the modes to the playlist manager. The manager creates it with the
 * id and title of that playlist and fills it with the tracks of the arrays on its worker thread,
 * where it can be cancelled from the main thread.
 */
public class PlaylistExpander {
    private static final AtomicReferenceFieldUpdater<PlaylistExpander, JobState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, JobState.class, "state");

    private volatile JobState state = JobState.WAITING;
    private String id;
    private String title;
    private String description;
    private String author;
    private String creationDate;
    private String category;
    private String artwork;
    private PlaylistSource source;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private String activityClassName;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    /**
     * The builder a screen uses; setTracks takes the context it reads the arrays with.
     */
    public PlaylistExpander(Context context) {
    }

    /**
     * The playlist manager's form, for the playlist with this id and title.
     */
    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist's id, which is also the asset folder of its tracks.
     */
    public PlaylistExpander setName(String name) {
        id = name;
        return this;
    }

    public PlaylistExpander setTracks(Context context, int filesArray, int titlesArray,
            int descriptionsArray, int typesArray) {
        Resources resources = context.getResources();
        return withTracks(resources.getStringArray(filesArray), resources.getStringArray(titlesArray),
                resources.getStringArray(descriptionsArray), resources.getStringArray(typesArray));
    }

    public PlaylistExpander setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistExpander setPlaybackOrder(PlaybackOrder order) {
        playbackOrder = order;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistExpander setActivityClassName(String className) {
        activityClassName = className;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander withCreationDate(String creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander withArtwork(String artwork) {
        this.artwork = artwork;
        return this;
    }

    /**
     * Tracks the playlist already has; the tracks of the arrays follow them.
     */
    public PlaylistExpander withTracks(List<AudioItem> items) {
        tracks.addAll(items);
        return this;
    }

    /**
     * The parallel arrays; the types are the lower-case names of TrackType.
     */
    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Returns null when the arrays are empty or of different lengths, or when the build is
     * cancelled. Without arrays the playlist holds only the tracks given to withTracks(List).
     */
    public Playlist build() {
        if (!STATE.compareAndSet(this, JobState.WAITING, JobState.RUNNING)) {
            return null;
        }
        Playlist playlist = new Playlist(id, title);
        playlist.description = description;
        playlist.author = author;
        playlist.creationDate = creationDate;
        playlist.category = category;
        playlist.artwork = artwork;
        playlist.source = source;
        playlist.activityClassName = activityClassName;
        playlist.setRepeatMode(repeatMode);
        for (AudioItem item : tracks) {
            playlist.add(item);
        }
        if (files != null) {
            if (files.length == 0 || titles.length != files.length
                    || descriptions.length != files.length || types.length != files.length) {
                STATE.compareAndSet(this, JobState.RUNNING, JobState.FAILED);
                return null;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.add(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackType.valueOf(types[i].toUpperCase(Locale.US)), null, null, null));
            }
        }
        // Set last, so a SHUFFLE order shuffles every track.
        playlist.setPlaybackOrder(playbackOrder);
        return STATE.compareAndSet(this, JobState.RUNNING, JobState.DONE) ? playlist : null;
    }

    /**
     * Safe from any thread. Once cancelled, the expander stays cancelled.
     */
    public void cancel() {
        state = JobState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isWaiting() {
        return state == JobState.WAITING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }
}
