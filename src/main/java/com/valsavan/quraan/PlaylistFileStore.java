/*
 * Keeps a playlist as one UTF-8 JSON object in the app's private files: save serializes every
 * field, track and the play order with a savedTimeMillis stamp, and load parses it back into a new
 * Playlist. Each instance runs one job, because load or save first moves state from WAITING to
 * RUNNING; a second call finds it not WAITING, so load just returns and save throws. Another
 * thread cancels by writing CANCELLED to state, which the JSON conversion checks before each track
 * before giving up with null. Results are read through createPlaylist and savedTimeMillis.
 */
package com.valsavan.quraan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Saves a playlist as JSON in the app's private files and loads it back. A playlist manager runs
 * one job per instance on its worker thread and cancels it from the main thread by setting
 * {@link #state} to CANCELLED, which the job polls between tracks.
 */
public class PlaylistFileStore {
    /**
     * Atomic compare-and-set on the volatile state field, so only one caller wins the WAITING to
     * RUNNING step and a later DONE or FAILED never overwrites a CANCELLED written meanwhile.
     */
    private static final AtomicReferenceFieldUpdater<PlaylistFileStore, JobState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistFileStore.class, JobState.class, "state");

    public volatile JobState state = JobState.WAITING;
    /** When the playlist was saved, from the file after a load. */
    public long savedTimeMillis;
    /**
     * Input for save and output of load; stays null for the no-argument constructor until a load
     * succeeds.
     */
    private Playlist playlist;

    /**
     * A store to load into.
     */
    public PlaylistFileStore() {
    }

    /**
     * A store that saves this playlist.
     */
    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the named file. A missing file throws FileNotFoundException; a file that holds no
     * playlist returns normally with the store failed.
     */
    public void load(Context context, String fileName) throws IOException {
        // A store already used or cancelled does nothing and throws nothing, so the caller must
        // check the state afterwards.
        if (!STATE.compareAndSet(this, JobState.WAITING, JobState.RUNNING)) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                // Closed in finally so a failed read does not leave the stream open; an exception
                // from close is caught below like a read error.
                in.close();
            }
        } catch (IOException e) {
            // Marks the store FAILED before rethrowing, so a missing or unreadable file also
            // reports hasFailed().
            STATE.compareAndSet(this, JobState.RUNNING, JobState.FAILED);
            throw e;
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Playlist loaded = fromJson(json);
            // Null means fromJson saw a cancel; the state is left CANCELLED and the previous
            // playlist and time are kept.
            if (loaded != null) {
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                // If a cancel landed after parsing, this compare fails and the state stays
                // CANCELLED although the playlist was already replaced.
                STATE.compareAndSet(this, JobState.RUNNING, JobState.DONE);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Not a playlist: not JSON, a missing field or an unknown constant.
            e.printStackTrace();
            STATE.compareAndSet(this, JobState.RUNNING, JobState.FAILED);
        }
    }

    /**
     * Writes the playlist to the named file. A cancelled save writes nothing and throws IOException.
     */
    public void save(Context context, String fileName) throws IOException {
        // A cancel before start, or a second save or load on the same instance, ends here.
        if (!STATE.compareAndSet(this, JobState.WAITING, JobState.RUNNING)) {
            throw new IOException("Saving " + fileName + " was cancelled");
        }
        // Taken once, so the stamp written into the file equals the savedTimeMillis field set
        // after the write.
        long now = System.currentTimeMillis();
        String text;
        try {
            JSONObject json = toJson(playlist);
            if (json == null) {
                // Thrown inside the try but not caught by it, since only JSONException is; the
                // state stays CANCELLED.
                throw new IOException("Saving " + fileName + " was cancelled");
            }
            json.put("savedTimeMillis", now);
            text = json.toString();
        } catch (JSONException e) {
            STATE.compareAndSet(this, JobState.RUNNING, JobState.FAILED);
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        savedTimeMillis = now;
        STATE.compareAndSet(this, JobState.RUNNING, JobState.DONE);
    }

    /**
     * The loaded playlist, or the one given to save.
     */
    public Playlist createPlaylist(Context context) {
        // The context is not used; returns null when no playlist was given and no load succeeded.
        return playlist;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * The file was read but held no playlist.
     */
    public boolean hasFailed() {
        return state == JobState.FAILED;
    }

    public boolean isWaiting() {
        return state == JobState.WAITING;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    /**
     * Returns null when cancelled partway.
     */
    private JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // orNull writes JSONObject.NULL for a null value, because put with a null value would drop
        // the key; string() reads both forms back as null.
        json.put("id", orNull(playlist.id));
        json.put("title", orNull(playlist.title));
        json.put("description", orNull(playlist.description));
        json.put("author", orNull(playlist.author));
        json.put("creationDate", orNull(playlist.creationDate));
        json.put("category", orNull(playlist.category));
        json.put("artwork", orNull(playlist.artwork));
        // Enums are stored by name, so renaming a constant makes older files fail to load with
        // IllegalArgumentException.
        json.put("source", playlist.source != null ? playlist.source.name() : JSONObject.NULL);
        json.put("activityClassName", orNull(playlist.activityClassName));
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("playbackOrder", playlist.playbackOrder.name());
        json.put("playerState", playlist.playerState.name());
        json.put("currentIndex", playlist.currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            // Checked before each track, so after a cancel at most the current track's work is
            // done before returning null.
            if (isCancelled()) {
                return null;
            }
            JSONObject track = new JSONObject();
            track.put("uri", orNull(item.getUri()));
            track.put("title", orNull(item.getTitle()));
            track.put("detail", orNull(item.getDetail()));
            track.put("type", item.getType().name());
            track.put("artist", orNull(item.getArtist()));
            track.put("album", orNull(item.getAlbum()));
            track.put("year", orNull(item.getYear()));
            items.put(track);
        }
        json.put("items", items);
        // playOrder holds integer track indices and is written as is, so a shuffled order survives
        // a save and load.
        json.put("playOrder", new JSONArray(playlist.playOrder));
        return json;
    }

    /**
     * Returns null when cancelled partway.
     */
    private Playlist fromJson(JSONObject json) throws JSONException {
        Playlist loaded = new Playlist(string(json, "id"), string(json, "title"));
        loaded.description = string(json, "description");
        loaded.author = string(json, "author");
        loaded.creationDate = string(json, "creationDate");
        loaded.category = string(json, "category");
        loaded.artwork = string(json, "artwork");
        String source = string(json, "source");
        // A JSON null or missing source gives null; the other enum fields are required and
        // getString throws JSONException when they are absent.
        loaded.source = source != null ? PlaylistSource.valueOf(source) : null;
        loaded.activityClassName = string(json, "activityClassName");
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        loaded.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        loaded.playerState = PlayerState.valueOf(json.getString("playerState"));
        loaded.currentIndex = json.getInt("currentIndex");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (isCancelled()) {
                return null;
            }
            JSONObject track = items.getJSONObject(i);
            loaded.add(new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "detail"), TrackType.valueOf(track.getString("type")),
                    string(track, "artist"), string(track, "album"), string(track, "year")));
        }
        JSONArray order = json.getJSONArray("playOrder");
        // Cleared after the tracks are added so the stored order replaces whatever playOrder holds
        // after the add calls; a stored [2, 0, 1] comes back in that order.
        loaded.playOrder.clear();
        for (int i = 0; i < order.length(); i++) {
            loaded.playOrder.add(order.getInt(i));
        }
        return loaded;
    }

    private static Object orNull(String value) {
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so optional text fields may be
     * absent from the file.
     */
    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }
}
