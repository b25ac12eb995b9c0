/*
 * Lists one playlist of tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives AudioService by sending it start intents. Playback, state and position reports come back
 * through the three receivers registered in onStart. They write into shared package-visible fields
 * such as playlist, audioService, seekBar and statusText. A playlist whose tracks need expanding
 * is loaded, expanded or saved by Audio43174_PlaylistManager, and the result arrives as a
 * broadcast; otherwise onCreate builds the playlist straight from resources. The static helpers at
 * the end let separate listener and runnable classes reach the private state.
 */
package com.valsavan.quraan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * One list screen for the track set described by the Audio43174_* resource arrays. It binds to
 * AudioService and registers its broadcast receivers in onStart, and releases both in onStop.
 * Shuffle and repeat choices are kept in the "com.valsavan.quraan.AudioActivity" preferences file, so
 * they outlast this activity instance.
 */
public class Audio43174 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so one styler serves every instance; onCreate asks it for the list action-bar
     * background.
     */
    private static ThemeHelper actionBarStyler = new ThemeHelper();
    /**
     * -1 means not yet resolved; onCreate then fills it from ActionBarUtil.getThemeId, and the
     * action bar and share fallback text use it.
     */
    int themeStyle;

    private TextView totalTimeView;
    SeekBar seekBar;
    TextView currentTimeView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no-track string by the service receiver to decide whether to clear the title.
     */
    String statusText;

    /**
     * Static, so shared by all instances; it is exposed through getCurrentPosition.
     */
    private static boolean firstLaunch = true;
    private StreamType streamType;

    /**
     * Set to true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * List scroll state restored in onRestoreInstanceState and applied once in onResume, which
     * then clears it.
     */
    private Parcelable savedListState;

    Playlist playlist;

    /**
     * Added to list positions to get playlist indices in onListItemClick and the context menu; at
     * its default of 0 the two are equal.
     */
    private int listOffset;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean needsRefreshAction;

    /**
     * True when the track resources must be expanded through the playlist manager; onRestart and
     * onStop only load or save the playlist when it is set.
     */
    private boolean playlistExpandable;
    private Audio43174$AudioServiceReceiver audioServiceReceiver;
    AudioCacheService audioCacheService;
    private Audio43174$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio43174$SetRingtoneReceiver setRingtoneReceiver;

    private TextView trackTitleView;
    private Toast statusToast = null;
    AudioService audioService;

    /**
     * Together with serviceBinding it keeps onStart from binding twice and tells onStop whether
     * unbindService is needed.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean currentTimeHidden = false;

    /**
     * Created with the activity on its thread's looper; track-info failures are posted to it so
     * they run after onPrepareDialog returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    AudioCacheStore loadCallback;
    private CacheRefreshTask loadTask;

    /**
     * When true, the next updateList may start track 0 and then clears it; onCreate resets it on
     * every creation.
     */
    boolean startPlaybackPending;
    boolean cacheServiceBound;

    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog and
     * onSaveInstanceState can reach its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * These track-info fields are written to the saved-state bundle and read back in onCreate, so
     * an open dialog or pending request survives recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    DownloadTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    public Audio43174() {
        super();
        // -1 marks the theme as unresolved until onCreate.
        themeStyle = -1;
        // Default until onStart reads the stream type from PodcastPreferences.
        streamType = StreamType.STREAM;
    }

    /**
     * Builds the "listening to" text for one item. Title "T" with artist "A" and year "Y" gives "T
     * (A, Y)". An album "B" alone gives "T (B)", and with no extra fields the result is just "T".
     * Remote items also get their URI after a space. With no title the URI alone is used, and a
     * null item or empty URI yields an empty label. The label is always wrapped by the
     * listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackLabel = "";
        String trackTitle;
        String artistName;
        String albumName;
        String trackYear;

        if (trackItem != null) {
            trackTitle = trackItem.getTitle();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                artistName = trackItem.getArtist();
                albumName = trackItem.getAlbum();
                trackYear = trackItem.getYear();
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // Artist, album and year go in the parentheses in that order, separated by ", ",
                // with no leading comma whichever field comes first.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = trackTitle + " (";
                    if (hasArtist) {
                        trackLabel += artistName;
                        if (hasAlbum) {
                            trackLabel += ", " + albumName;
                        }
                        if (hasYear) {
                            trackLabel += ", " + trackYear;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackLabel += albumName;
                            if (hasYear) {
                                trackLabel += ", " + trackYear;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackLabel += trackYear;
                            }
                        }
                    }
                    trackLabel += ")";
                }
                else {
                    trackLabel += trackTitle;
                }
                // The URI is appended only on the titled path; an untitled remote item already
                // uses its URI as the whole label.
                if (trackItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += trackItem.getUri();
                }
            }
            else {
                // With no title the URI stands in for it; a null or empty URI leaves the label
                // empty.
                trackTitle = trackItem.getUri();
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackLabel = trackItem.getUri();
                }
                else {
                    trackLabel = "";
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and the item not null, that the item is not a live stream, and that the device has
     * telephony or the type is not a ringtone. Each failed check shows a long toast and stops. On
     * success SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String outputDescription;

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audio = null;
                if (playlist.isValidIndex(index)) {
                    audio = playlist.getItem(index);
                }
                if (audio != null) {
                    if (! audio.getType().isLiveStream()) {
                        // A device without a phone radio can still set notification and alarm
                        // sounds; only TYPE_RINGTONE needs telephony.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            outputDescription = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, outputDescription, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // describeRingtoneType throws IllegalArgumentException for anything other
                        // than the three RingtoneManager types.
                        outputDescription = describeRingtoneType(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, outputDescription);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            outputDescription = describeRingtoneType(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, outputDescription);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a LOAD request for this screen's playlist file, passing maxAge as MAX_AGE_MILLISECS.
     * onCreate passes 0 or one day, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent("com.valsavan.quraan.Audio43174.PlaylistManager.action.LOAD", null, this, Audio43174_PlaylistManager.class);
        loadPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43174_playlist.json");
        loadPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    void updateList(ListView listView) { // rebuild the list from the current playlist
        if (listView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the list
        // view's adapter instance.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio43174));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that saveListPosition stored in this activity's own
        // preferences file, which is separate from the shared modes file. Missing keys give the
        // top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // A pending autoplay fires once, when both the playlist and the service are present. It
        // plays track 0 if the service asks for autoplay, or if autoplay is enabled and the
        // service holds a different playlist. The flag is cleared whether or not playback starts.
        if ((startPlaybackPending) && (playlist != null) && (audioService != null)) {
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
            if ((audioService.needsAutoplay()) || ((audioService.isAutoplayEnabled()) && (playlistChanged))) {
                playTrackAt(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * SHUFFLE shows the on icon and every other order shows the off icon; nothing happens when the
     * layout lacks the indicator.
     */
    void updateShuffleIndicator(PlaybackOrder newMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies a playback order to the activity's playlist and to the service's playlist, updates
     * the indicator, stores the order in the shared preferences and shows an optional toast.
     * SHUFFLE also reshuffles the activity's list each time it is chosen.
     */
    private void setPlaylistMode(PlaybackOrder newMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaybackOrder(newMode);
            if (newMode == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(newMode);
            if (newMode == PlaybackOrder.SHUFFLE) {
                // The service copy is shuffled only when the activity has no playlist or
                // hasSameOrder reports that the two orders differ.
                if (! (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                // Stored by enum name, which getPlaylistMode reads back with valueOf.
                sharedPreferencesEditor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                sharedPreferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode newRepeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newRepeat) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Hands the repeat mode to the service and to the activity's playlist, then updates the
     * indicator, stores the mode by name in the shared preferences and shows an optional toast. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode newRepeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newRepeat);
        }

        updateRepeatIndicator(newRepeat);

        SharedPreferences sharedPreferences = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", newRepeat.name());
                sharedPreferencesEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast object is reused for every status message, so each call changes its text and shows
     * it again instead of creating another toast. Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio43174.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastMessage);
                statusToast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the caller reports playing and the service plays
        // this activity's playlist; otherwise the play button is shown.
        playing = playing && isPlayingPlaylist();

        // The buttons are looked up lazily, and exactly one of them is visible after this method.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the track as current, pushes the playlist to the service with autoplay turned off, and
     * starts the play action with TRACK_INDEX. If the service is not bound yet, it binds with the
     * same intent; otherwise it refreshes the seek bar and buttons at once.
     */
    void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Needs a list adapter; the index goes to it unchecked and is not clamped to the
        // playlist's range.
        AudioItem nextAudio = (AudioItem) getListAdapter().getItem(index);
        if ((nextAudio != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoplay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", index);
            startService(play);

            // Clearing the cached title view makes the next refreshPlaybackUi write the service's
            // now-playing text into a freshly found view.
            trackTitleView = null;

            // Binding is started with the play intent itself and marked in serviceBinding, so
            // onStop unbinds even if the connection never completes.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    // hands the new playlist to the audio service, keeping the service's current track selected
    void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the equals comparison on the line below.
                Playlist.prepareComparison();
                // When the service still holds an older copy of the same playlist, its current
                // track is carried over. It uses the service's own index if that slot holds the
                // current item, otherwise it searches the new list for the current item and then
                // for its URI. For example, a current track at index 4 of the old copy that sits
                // at index 7 of the new one makes 7 current.
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist is left alone; the method
                        // returns without handing the new playlist over.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || ! AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the playlists are equal, so the new list
                // reports the service's real state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached also when the service has no playlist yet, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int type) {
        String outputDescription = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            outputDescription = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            outputDescription = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            outputDescription = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return outputDescription;
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    final void setTrackTitle(String trackTitle) {
        // Stored before the view check, so the text is kept and saved even when the title view is
        // missing.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds an empty expandable playlist named after this screen's folder with the current
     * shuffle and repeat modes. It publishes that playlist as the manager's current playlist, then
     * sends EXPAND with the resource array ids and the file to save to, and shows the refresh
     * spinner. The result returns through the playlist-manager receiver.
     */
    final void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.valsavan.quraan.Audio43174.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio43174_PlaylistManager.class);
        Playlist expandablePlaylist = new PlaylistExpander(this)
            .setName("Audio43174/playlist_327503_272762_43174")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaybackOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName())
            .build();
        if (expandablePlaylist != null) {
            // The playlist is stored before the service is started, so it is in place when the
            // request is handled.
            Audio43174_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43174_track_files);
            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43174_track_titles);
            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43174_track_descriptions);
            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43174_track_types);
            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43174_playlist.json");
            expandPlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandPlaylist);

            showRefreshing();
        }
        else {
            // If the builder fails, the list is redrawn from whatever playlist is already held.
            Toast.makeText(Audio43174.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored preference always wins, and a missing key gives OFF. valueOf never
            // returns null, so the fallbacks below run only if getSharedPreferences returns null;
            // an unknown stored name throws.
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    final PlaybackOrder getPlaylistMode() {
        PlaybackOrder playlistMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The same precedence as getRepeatMode: a stored value wins, and a missing key gives
            // SEQUENTIAL.
            playlistMode = PlaybackOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaybackOrder();
            }
            else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaybackOrder();
                }
                else {
                    playlistMode = PlaybackOrder.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first visible row and the pixel offset of its top edge, plus the playlist's player
     * state and current index. For example, row 12 scrolled 30 px under the top stores listIndex
     * 12 and listTop -30, which updateList passes back to setSelectionFromTop. An empty list
     * stores 0 for the offset.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View childView = getListView().getChildAt(0);
        int top = childView == null ? 0 : childView.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());

                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // The shared test that gates the receivers, the play and pause button state and the prev
        // and next behaviour: the service must be bound and its playlist must be this one.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    boolean isCached(String uri) {
        // True only when the cache service is connected, the URI is non-empty and the file at the
        // cache service's path for it exists.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Telephony is assumed when TelephonyManager is unavailable; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Builds the share text in order of preference. First comes the service's now-playing text
     * (not the no-track string) plus the URI of a remote item, used when the service is prepared.
     * Next is describeTrack of the playlist's current item, when one is selected. Last is
     * "listening to" with the action-bar title when the text so far is empty.
     */
    private Intent createShareIntent() {
        String sharedText = "";

        if ((audioService != null) && (audioService.isPrepared())) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && ! (trackTitle.equals(getString(R.string.no_track)))) {
                sharedText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if ((trackItem != null) && (trackItem.isRemote())) {
                if (sharedText.length() > 0) {
                    sharedText += " ";
                }
                sharedText += trackItem.getUri();
            }
        }
        else {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                sharedText = describeTrack(playlist.getCurrentItem());
            }
        }

        if (sharedText.length() == 0) {
            sharedText = getString(R.string.listening_to, ActionBarUtil.getTitle(this, themeStyle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        return intent;
    }

    /**
     * If the refresh item exists, its progress view is shown now; otherwise the request is
     * recorded in refreshInProgress for onCreateOptionsMenu to replay.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    final void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a spinner request still pending is cancelled.
        refreshInProgress = false;
    }

    final void refreshPlaybackUi() {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Writes the title only when no title view is cached, for example after
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekTime = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as "0:00".
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        String timeStr = TimeFormatter.format(seekTime);
                        setCurrentTime(timeStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekTime = audioService.getDuration();
                    if (seekTime != -1) {
                        String timeStr = TimeFormatter.format(seekTime);
                        setTotalTime(timeStr);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Schedules the one-second progress update only while playing, so a paused
                        // track leaves the bar still.
                        seekBar.postDelayed(seekUpdateRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh.
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this activity's playlist as the manager's current playlist and then sends SAVE
     * with the file name as the only extra.
     */
    final void savePlaylist() {
        Intent savePlaylist = new Intent("com.valsavan.quraan.Audio43174.PlaylistManager.action.SAVE", null, this, Audio43174_PlaylistManager.class);
        savePlaylist.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43174_playlist.json");
        Audio43174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes the playlist to the service first and then plays its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
                    startService(play);
                    Analytics.trackEvent("Audio", "Play", "Audio43174");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next are sent to the service only while it plays this playlist.
                // Otherwise only the local current track moves and the list redraws; without a
                // playlist, an error toast appears.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio43174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio43174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as shuffled, so the toggle turns it off.
                if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        // Item ids are list positions set in onCreateContextMenu, and the group id names the
        // action. For example, group 4 on row 3 shares playlist item listOffset + 3. An id of -1
        // or an unknown group goes to the superclass.
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1: // Ringtones
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Notifications
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Alarms
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                String sharedText = describeTrack(audio);
                                // Falls back to the action-bar title when the description is
                                // empty.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, ActionBarUtil.getTitle(this, themeStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(Audio43174.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio43174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.getType().isLiveStream();
                            trackInfoItem = trackItem;
                            // Shows the progress dialog; onPrepareDialog for id 3 then starts the
                            // fetch for trackInfoItem.
                            showDialog(3); // getting track info
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Items that are not cacheable or are live streams are skipped with no
                        // message.
                        if ((trackItem != null) && (trackItem.isCacheable())) {
                            if (! trackItem.getType().isLiveStream()) {
                                // The bound cache service is called directly when connected;
                                // otherwise a DOWNLOAD intent carries the URI and the autoplay
                                // flag.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(trackItem.getUri(), false, true); // autoplay when done
                                }
                                else {
                                    Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valsavan.quraan.extra.FROM_URI", trackItem.getUri());
                                    intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", true); // autoplay when done
                                    startService(intent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio43174");
                            }
                        }
                    }
                    break;
                case 12: // Cache item
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && (trackItem.isCacheable())) {
                            if (! trackItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(trackItem.getUri(), false, false); // do not autoplay when done
                                }
                                else {
                                    Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valsavan.quraan.extra.FROM_URI", trackItem.getUri());
                                    intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", false); // do not autoplay when done
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel caching item
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.getUri());
                            }
                        }
                    }
                    break;
                case 14: // Play item
                    playTrackAt(index);
                    Analytics.trackEvent("Audio", "Play", "Audio43174");
                    break;
                case 15: // Play item
                    playTrackAt(index);
                    Analytics.trackEvent("Audio", "Play", "Audio43174");
                    break;
                case 16: // Pause playback
                    if (audioService != null) {
                        // Pause and stop act only when the item is the current track of the
                        // playlist the service is playing.
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);

                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 17: // Stop playback
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                case 18: // Reset play position
                    if (audioService != null) {
                        if (playlist != null) {
                            // For the current track of the playing playlist, this seeks to 0 and
                            // clears the stored progress. For any other track it clears only the
                            // stored progress, and only when the cache service is connected. The
                            // list redraws only if something was reset.
                            boolean refreshNeeded = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
                            if (refreshNeeded) {
                                audioService.syncPlaylist();
                                audioService.setAutoplay(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackId(index), 0);
                                }
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackId(index), 0);
                                    refreshNeeded = true;
                                }
                            }
                            if (refreshNeeded) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // Delete cached item
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(trackItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must be set before the controls stub is inflated and
        // before any view is looked up.
        setContentView(R.layout.audio_list);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID); // keep the inflated layout's own id
            View inflatedControls = controls.inflate();
            // When inflation yields no view, the stub is hidden and the title colour step is
            // skipped.
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
            else {
                TextView titleBar = (TextView) inflatedControls.findViewById(R.id.track_title);
                if (titleBar != null) {
                    try {
                        // Color.parseColor throws IllegalArgumentException for unparseable text;
                        // the title keeps its layout colour then.
                        titleBar.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // continue, but do not change the title's color
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.init(this);

        if (themeStyle == -1) { // not yet set
            themeStyle = ActionBarUtil.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarUtil.setBackground(actionBar, false, actionBarStyler.getBackground(this, "list"));
            ActionBarUtil.applyTheme(this, actionBar, themeStyle);
        }

        ListView listView = getListView();
        // The list's long-press menu is built by onCreateContextMenu and handled by
        // onContextItemSelected.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio43174_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info and refresh state written by onSaveInstanceState. A saved
        // trackInfoItem means a fetch was under way, which asks for a playlist of any age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPlaybackPending = false;

        // If the manager is idle, expandability is decided now. An expandable playlist is loaded;
        // a plain one is built from the resource arrays and shown at once. If a load or expansion
        // is already running, its broadcast will deliver the playlist, and only the flags and
        // spinner are set here.
        if (! Audio43174_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43174_track_types, R.array.Audio43174_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                boolean loadAnyAge = gettingTrackInfo || showingTrackInfo;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; 0 is
                // passed when saved state shows a track-info request or dialog.
                long maxAge = loadAnyAge ? 0 : 24 * 60 * 60 * 1000; // in milliseconds
                loadPlaylist(maxAge);
            }
            else {
                playlist = new PlaylistExpander(this)
                    .setName("Audio43174/playlist_327503_272762_43174")
                    .setTracks(this, R.array.Audio43174_track_files, R.array.Audio43174_track_titles, R.array.Audio43174_track_descriptions, R.array.Audio43174_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaybackOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                updateList(listView);
            }
        }
        else {
            // After recreation these flags came from the saved bundle; only a fresh start computes
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43174_track_types, R.array.Audio43174_track_files);
                needsRefreshAction = playlistExpandable;
            }

            if (Audio43174_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onActivityCreated(this);
        AppInitializer.initialize(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Entries are added only for a valid playlist index. Their item id is the list position,
        // not the playlist index, and onContextItemSelected adds listOffset back.
        int index = info.position + listOffset;
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                // Track info is offered only when the item exists; the ringtone entry also needs
                // telephony.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // showDialog caches dialogs, so this runs once per id while onPrepareDialog runs on
            // every show. Id 0 is the about dialog, 2 the track-info view and 3 the indeterminate
            // progress dialog.
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2: { // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can fill it and read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio43174.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new AudioFlagClickListener(this))
                    .setOnCancelListener(new AudioFlagCancelListener(this))
                    .create();
                break;
            }
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(Audio43174.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new AudioTaskCancelListener2(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built at menu creation, so its text reflects the track
        // playing at that moment.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarUtil.addMenuItems(menuInflater, menu);

        // For expandable playlists the refresh item is kept and a spinner request recorded earlier
        // is shown now; otherwise the item is removed and the reference cleared.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onActivityDestroyed(this);
        super.onDestroy();

        // A running track-info task is cancelled with interruption allowed, and the item and
        // service references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // The drawable and background are cleared so the activity no longer references the
        // background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Used by bindService in onStart and playTrackAt and by unbindService in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    @Override
    protected void onListItemClick(ListView listView, View itemView, int index, long id) {
        int trackIndex = listOffset + index;
        // A negative track index plays nothing; the superclass is still called.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            Analytics.trackEvent("Audio", "Play", "Audio43174");
        }

        super.onListItemClick(listView, itemView, index, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle items leave handled false, so they are also offered to ActionBarUtil and the
        // superclass. The repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio43174");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaybackOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track: {
            Toast.makeText(Audio43174.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        }

        // Returns false only if neither this method, ActionBarUtil nor the superclass handled the
        // item.
        if ((! handled) && (! ActionBarUtil.handleOptionsItem(this, item)) && (! super.onOptionsItemSelected(item))) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onActivityPaused(this);
        super.onPause();
        // Saves the scroll and current track on every pause, so updateList can restore them later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional field shows its heading, separator line and text when non-empty, and
            // hides all three otherwise; an empty title shows the "no title" string instead.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // scroll view knows its content height.
                            scrollView.post(
                                new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams read their metadata from the stream URI, assets from a file
                // descriptor, and all other items from their URI. Each task is kept in
                // trackInfoTask so it can be cancelled.
                if (trackItem.getType().isLiveStream()) {
                    StreamMetadataCallback trackInfoCallback = new StreamMetadataCallback(this, trackItem);
                    TrackInfoTask streamInfoTask = new TrackInfoTask(trackInfoCallback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(trackItem.getUri());
                }
                else {
                    MediaMetadataCallback trackInfoCallback = new MediaMetadataCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        TrackMetadataTask assetInfoTask = new TrackMetadataTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder "F" and URI
                            // "t.mp3" give "F/t.mp3". A null or empty folder leaves the URI as is.
                            // Before the playlist is loaded, the screen's own folder is used.
                            String audioPath = trackItem.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : "Audio43174/playlist_327503_272762_43174";
                            if (audioFolder != null) {
                                if (! "".equals(audioFolder)) {
                                    audioPath = audioFolder + "/" + audioPath;
                                }
                            }
                            AssetFileDescriptor audioFile = getAssets().openFd(audioPath);
                            assetInfoTask.execute(audioFile);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the request state is cleared and the
                            // error is reported on the handler after this callback returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        UrlTrackInfoTask uriInfoTask = new UrlTrackInfoTask(trackInfoCallback);
                        trackInfoTask = uriInfoTask;
                        uriInfoTask.execute(trackItem.getUri());
                    }
                }
            }
            else {
                // With no item to describe, a failure runnable is posted and an analytics error is
                // logged.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoFailedRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0) {
            AboutDialogs.updateAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // update the items to be properly highlighted
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // The submenu entry matching the stored mode is checked: SEQUENTIAL checks off and
                // any other order checks on.
                MenuItem selectedShuffleItem = shuffleSubmenu.findItem(getPlaylistMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode currentRepeatMode = getRepeatMode();
                int selectedRepeatItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case OFF:
                        selectedRepeatItemId = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        selectedRepeatItemId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        selectedRepeatItemId = R.id.repeat_mode_all;
                    break;
                    default:
                        selectedRepeatItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem selectedRepeatItem = repeatSubmenu.findItem(selectedRepeatItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status runs the expansion again,
        // SAVED loads the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleTracker.onActivityRestarted();
            PlaylistStatus playlistStatus = Audio43174_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) { // has finished expanding
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list once and clears it.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is saved only while the dialog is shown; otherwise getInt in onCreate
        // defaults it to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                trackInfoScrollY = content.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner request and the refresh item's presence survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onActivityStarted(this);
        ActionBarUtil.updateActionBar(getSupportActionBar(), themeStyle);

        streamType = PodcastPreferences.getStreamType(this);

        // Binds to AudioService once, with the START action and player type 0; serviceBinding
        // stays true until onStop.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startService = new Intent("com.valsavan.quraan.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so registration never doubles.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.valsavan.quraan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.valsavan.quraan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.valsavan.quraan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.valsavan.quraan.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio43174$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.valsavan.quraan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio43174$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio43174$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The seek bar and buttons are synced with the service's current state on each start.
        refreshPlaybackUi();
        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (! Audio43174_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds whether the connection completed or was still pending, then clears both flags so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use, which is what refreshPlaybackUi and
        // setTrackTitle do.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden and any pending spinner request is dropped.
        hideRefreshing();

        LifecycleTracker.onActivityStopped(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Started while paused to blink the current time and stopped when playback resumes or stops.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new BlinkRunnable(this));

    /**
     * Posted with a one-second delay by refreshPlaybackUi while the service is playing.
     */
    Runnable seekUpdateRunnable = new ProgressUpdateRunnable(this);

    /*
     * The helper classes reach the activity through these static accessors.
     */

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static void updateCurrentTime(Audio43174 activity, String time) {
        activity.setCurrentTime(time);
    }

    /**
     * The current time blinks while paused.
     */
    static void showPausedState(Audio43174 activity) {
        activity.loadingIndicator.start();
    }

    static void restorePendingListScroll(Audio43174 activity) {
        // Also runs updateList's autoplay step, so with startPlaybackPending set this call can
        // start track 0.
        activity.updateList(activity.getListView());
    }

    static void clearPendingRestore(Audio43174 activity) {
        activity.startPlaybackPending = false;
    }

    static void clearTrackInfoState(Audio43174 activity) {
        activity.trackInfoItem = null;
    }

    static void stopTrackInfoTask(Audio43174 activity) {
        // Only drops the reference; unlike onDestroy, it does not cancel the task.
        activity.trackInfoTask = null;
    }

    /**
     * A new track-info dialog opens scrolled to the top.
     */
    static void prepareTrackInfo(Audio43174 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void updateNowPlayingUi(Audio43174 activity) {
        activity.refreshPlaybackUi();
    }

    static void resetCacheConnection(Audio43174 activity) {
        activity.audioCacheService = null;
    }

    /**
     * True while the service plays this activity's playlist and its current item has this URI.
     */
    static boolean isItemInUse(Audio43174 activity, String uri) {
        if (activity.isPlayingPlaylist()) {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            // The uri must be non-null, since equals is called on it.
            return (currentItem != null) && uri.equals(currentItem.getUri());
        }
        return false;
    }

    /**
     * The connection hands this flag to the service's autoplay setting.
     */
    static boolean getCurrentPosition() {
        // Returns the static firstLaunch flag, not a playback position.
        return firstLaunch;
    }

    /**
     * Nothing static to refresh.
     */
    static void refreshPlaybackState() {
    }
}
