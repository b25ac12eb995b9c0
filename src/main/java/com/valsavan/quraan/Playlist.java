package com.valsavan.quraan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen with the place and the modes they are played in. The id is the name the
 * screen gave it and also the asset folder its tracks live in. Playlists are built by
 * PlaylistExpander and read back by PlaylistFileStore; equals stays Object's identity.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String author;
    String creationDate;
    String category;
    String artwork;
    PlaylistSource source;
    String activityClassName;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    PlayerState playerState = PlayerState.Stopped;
    /** -1 when no track is current. */
    int currentIndex = -1;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** A permutation of the item indices, followed under SHUFFLE. */
    final List<Integer> playOrder = new ArrayList<Integer>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when any entry of the types array is a remote file or a live stream. Such a playlist is
     * built by the playlist manager off the UI thread. The type alone decides, so the files array
     * is not read.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        for (String type : context.getResources().getStringArray(typesArray)) {
            if (TrackType.valueOf(type.toUpperCase(Locale.US)) != TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Run before comparing playlists. The comparisons need no preparation.
     */
    public static void prepareComparison() {
    }

    /**
     * Adds a track at the end of the index order and of the play order.
     */
    void add(AudioItem item) {
        playOrder.add(items.size());
        items.add(item);
    }

    public String getId() {
        return id;
    }

    /**
     * The asset folder, which is the id.
     */
    public String getFolder() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getCategory() {
        return category;
    }

    public String getArtwork() {
        return artwork;
    }

    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key of the track in the audio cache: its uri, or null for an index outside the list.
     */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    /**
     * A change to SHUFFLE makes a new permutation, so a shuffled playlist never plays in index
     * order.
     */
    public void setPlaybackOrder(PlaybackOrder order) {
        boolean toShuffle = order == PlaybackOrder.SHUFFLE && playbackOrder != PlaybackOrder.SHUFFLE;
        playbackOrder = order;
        if (toShuffle) {
            shuffle();
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * Makes a new permutation of every track, different from the last one when there are at least
     * two tracks.
     */
    public void shuffle() {
        List<Integer> previous = new ArrayList<Integer>(playOrder);
        do {
            Collections.shuffle(playOrder);
        } while (playOrder.size() > 1 && playOrder.equals(previous));
    }

    /**
     * The track indices in the order they play.
     */
    private List<Integer> order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            return playOrder;
        }
        List<Integer> sequence = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order. At the end of a track (AUTOMATIC), ONE_TRACK keeps
     * the current track and only ALL_TRACKS wraps to the first; a user's request (MANUAL) always
     * wraps.
     *
     * @return false, with the current index unchanged, when there is no next track
     */
    public boolean moveToNext(AdvanceReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping from the first to the last.
     *
     * @return false when the playlist is empty
     */
    public boolean moveToPrevious() {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The same playlist by id, whatever its tracks, place or modes; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id != null ? id.equals(other.id) : other.id == null);
    }

    /**
     * True when the other playlist plays the same tracks (by uri) in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        List<Integer> order = order();
        List<Integer> otherOrder = other.order();
        for (int i = 0; i < order.size(); i++) {
            String uri = items.get(order.get(i)).getUri();
            String otherUri = other.items.get(otherOrder.get(i)).getUri();
            if (uri != null ? !uri.equals(otherUri) : otherUri != null) {
                return false;
            }
        }
        return true;
    }
}
