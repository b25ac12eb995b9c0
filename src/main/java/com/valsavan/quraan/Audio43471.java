/*
 * Shows a fixed set of tracks as a list screen with a playback control strip, and drives playback
 * through a bound AudioService. The playlist is either built directly from the Audio43471 resource
 * arrays or, when Playlist.isExpandable says so, obtained from Audio43471_PlaylistManager. That
 * manager loads, expands and saves it in a background service and answers with broadcasts that
 * PlaylistManagerReceiver turns into calls to syncServicePlaylist and updateListAdapter. Shuffle
 * and repeat choices are stored in shared preferences and applied both to the screen's playlist
 * and to the service's playlist. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters, so UI update methods must tolerate a null audioService,
 * seekBar or playlist.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener: onCreate attaches it to the play, pause, prev, next,
 * shuffle and repeat views, and onClick tells them apart by view id.
 */
public class Audio43471 extends SherlockListActivity implements View.OnClickListener
{
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String PREFS_NAME = "com.valsavan.quraan.AudioActivity";

    /**
     * The same file name goes with every load, save and expand request, so all three act on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio43471_playlist.json";

    /**
     * Both mode keys store an enum's name(), which is read back with valueOf. Renaming an enum
     * constant makes a stored value fail to parse, and valueOf throws on names it does not know.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState; a value written under one key must be read under the same key.
     */
    private static final String SIS_KEY_LIST_STATE = "listState";
    private static final String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SIS_KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in on every showing.
     */
    static final int ABOUT_DIALOG = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Extra keys that carry the resource ids of the four parallel track arrays (files, titles,
     * descriptions, types) to the playlist manager in expandPlaylist.
     */
    private static final String FILES_RES = "com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES = "com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCS_RES = "com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TYPES_RES = "com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // ===========================================================
    // Fields
    // ===========================================================
    static boolean isFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares it; onCreate uses it only to pick the action
     * bar background for the "list" key.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Non-null exactly between registration in onStart and unregistration in onStop; the null
     * check in onStart prevents a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AsyncTask<?, ?, ?> playlistLoadTask;

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from ActionBarUtil, and the
     * share text and action bar updates read it.
     */
    int themeId = -1;

    private ImageView backgroundImage;
    /**
     * Root of the track info dialog, inflated in onCreateDialog. It stays null until that dialog
     * is first created, so onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;

    // Extra persistent view state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value means a track info fetch is in progress for this item. onSaveInstanceState
     * stores it, and onCreate then treats the dialog as still up.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch started in onPrepareDialog; onDestroy cancels it and drops it.
     */
    DownloadTask trackInfoTask;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made elsewhere takes effect
     * the next time the screen becomes visible.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * A single Toast is created lazily and reused, so quick repeated shuffle or repeat taps
     * replace the shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    // Service binding
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceConnecting = false;
    /**
     * Decides whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves; it is kept across recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateListAdapter call that has a service and a playlist may start track
     * 0 and then clears the flag; onCreate resets it to false.
     */
    boolean pendingPlayback;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * ListView state taken from the bundle in onRestoreInstanceState and applied once in onResume,
     * after the list has been rebuilt.
     */
    private Parcelable listState;

    /**
     * Play and pause are found lazily by id; updatePlayPauseButtons keeps one visible and the
     * other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    boolean showingTrackInfo;

    /**
     * The screen's playlist. It is null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, and it may be a different object from audioService.getPlaylist().
     */
    Playlist playlist;

    /**
     * Switches for the context menu entries and the share action. onCreateContextMenu checks them
     * when offering an entry, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Added to a list position to get a playlist index in onListItemClick, onCreateContextMenu and
     * onContextItemSelected; with an offset of 0 the row and track numbers coincide.
     */
    private int trackOffset;

    boolean blinkHidden = false;

    AudioCacheStore pendingTask;
    boolean cacheBound;
    /**
     * When this is null, download and delete requests are sent to AudioCacheService as
     * startService intents instead of direct calls.
     */
    AudioCacheService audioCacheService;
    /**
     * Looked up again in every refreshPlaybackUi and cleared in onStop. AudioServiceReceiver reads
     * and writes it directly, which is why it is not private.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and AudioServiceReceiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    String statusText;

    /**
     * Refresh action item. It is kept only while needRefreshAction is true, and it is null until
     * the options menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is known.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Used by onPrepareDialog to post track info error handling so it runs after the dialog
     * preparation returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation taken at the end of onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Filled in by the service connection callback and cleared in onDestroy. Most UI methods
     * null-check it because broadcasts and clicks can arrive before the bind completes.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Stopped when playback is preparing, playing or stopped, and started when paused, by
     * AudioServiceReceiver and PlaylistManagerReceiver.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new ProgressListener(this));

    /**
     * Posted on the seek bar one second after refreshPlaybackUi finds the service playing.
     */
    Runnable positionUpdater = new PositionUpdateRunnable(this);

    private ServiceConnection audioServiceConnection = new AudioServiceConnection3(this);

    private ServiceConnection playlistServiceConnection = new PlaylistServiceConnection(this);

    /**
     * Builds the "listening to" text for one item. A title is followed by the non-empty album,
     * artist and year in parentheses, joined by ", ". For example, title "T", album "A", no artist
     * and year "Y" give "T (A, Y)". A remote item also gets its URI appended after a space. An
     * item without a title falls back to its URI, or to "" when that is empty too.
     */
    private String getTrackLabel(AudioItem audioItem)
    {
        String label = "";

        if (audioItem != null)
        {
            label = audioItem.getTitle();
            if (label != null && label.length() > 0)
            {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title stays "T" with no "()" after it.
                if (hasAlbum || hasArtist || hasYear)
                {
                    label += " (";
                    if (hasAlbum)
                    {
                        label += album;
                        if (hasArtist)
                        {
                            label += ", " + artist;
                        }
                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        label += artist;
                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items carry their address in the label so the shared text points at the
                // stream; local items keep the title part only.
                if (audioItem.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += audioItem.getUri();
                }
            }
            else
            {
                // No title: the URI alone is the label, and a null or empty URI turns into "".
                label = audioItem.getUri();
                if (label == null || label.length() <= 0)
                {
                    label = "";
                }
                else
                {
                    label = audioItem.getUri();
                }
            }
        }

        // Even an empty label is passed through the listening_to format, so the result is the
        // formatted resource text, not the raw label.
        return getString(R.string.listening_to, label);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and the device has telephony when a ringtone is
     * requested. Only when all pass is the item handed to SetRingtoneService, together with the
     * playlist folder and the RingtoneManager type. Each failure shows its own long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.getType().isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Don't set ringtone on Wi-Fi-only devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver reacts to "not
     * loaded" by expanding. onCreate passes 0 while track info is being restored and one day
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Ask the playlist manager service to load the saved playlist
        Intent intent = new Intent("com.valsavan.quraan.Audio43471.PlaylistManager.action.LOAD", null,
                this, Audio43471_PlaylistManager.class);
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Points the list at the current playlist and restores the saved scroll position. When
     * pendingPlayback is set, it may also start track 0. A null ListView makes the call a no-op.
     */
    final void updateListAdapter(ListView lv)
    {
        if (lv == null)
        {
            return;
        }

        // The first call creates the adapter; later calls only swap in the new playlist, so the
        // ListView keeps its adapter and row views.
        if (getListAdapter() == null)
        {
            // Set a ListAdapter over the playlist data
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio43471));
        }
        else
        {
            // Update the existing ListAdapter to access the new playlist data
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Select the previous position in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            ListView listView = getListView();
            listView.setSelectionFromTop(listIndex, listTop);
        }

        if (pendingPlayback && playlist != null && audioService != null)
        {
            // The condition groups as active OR (idle AND different playlist). Track 0 starts when
            // the service is active, or when it is idle and holding some other playlist; an idle
            // service already on this playlist is left alone.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isActive() || audioService.isIdle() && !samePlaylist)
            {
                playTrack(0);
            }

            // Cleared whether or not playback started, so later adapter refreshes do not restart
            // playback.
            pendingPlayback = false;
        }
    }

    /**
     * Any order other than SHUFFLE, including values added later, shows the shuffle-off image.
     */
    final void updateShuffleIndicator(PlaybackOrder mode)
    {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen's playlist first, shuffling it when SHUFFLE is chosen. The
     * same order is then applied to the service's playlist, the indicator is updated, and the mode
     * is persisted. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(PlaybackOrder mode, String feedbackMessage)
    {
        if (playlist != null)
        {
            playlist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.setPlaybackOrder(mode);
            // The service's copy is reshuffled only when hasSameOrder reports that it does not
            // already match the screen's playlist.
            if (mode == PlaybackOrder.SHUFFLE)
            {
                boolean sameAsCurrentPlaylist = false;
                if (playlist != null)
                {
                    sameAsCurrentPlaylist = audioPlaylist.hasSameOrder(playlist);
                }
                if (!sameAsCurrentPlaylist)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit() writes synchronously, so getPlaylistMode, which reads this file, sees the new
        // mode immediately, for example when the options menu is next prepared.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; indicator taps pass a message
        // that confirms the new mode.
        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    final void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike the shuffle path, repeat needs no reordering: the mode is set on the service and on
     * the screen's playlist independently, then shown and persisted.
     */
    private void setRepeatMode(RepeatMode mode, String feedbackMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    /**
     * An empty or null message shows nothing. Otherwise the single reused toast gets the new text
     * and is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Whatever the caller passes, a service playing some other playlist counts as not playing
     * here, so this screen keeps Play visible in that case.
     */
    final void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a downloaded file for this audio URI
    final boolean isCached(String audioUri)
    {
        // With no cache service or an empty URI, the answer is false without touching the file
        // system; otherwise it checks whether the file exists at the path the service gives for
        // the URI.
        return audioCacheService != null && audioUri != null && audioUri.length() > 0
                && new File(audioCacheService.getFilePath(audioUri)).exists();
    }

    /**
     * Moves the screen playlist's cursor to the position, then reads the item through the list
     * adapter, so the adapter must already be set. The service then receives this playlist and a
     * play request for the index with autoplay turned off. It is bound first if it is not bound
     * yet; otherwise the controls are refreshed at once.
     */
    final void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem playItem = (AudioItem) getListAdapter().getItem(position);
        if (playItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi look it up again and, because
            // it was null, set the title from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                // The same play intent doubles as the bind intent. serviceConnecting marks the
                // bind as pending for onStart and onStop.
                serviceConnecting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Service is already bound, so call refreshPlaybackUi directly
                refreshPlaybackUi();
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track and player state
    final void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // Called before the equals check so the comparison that follows works against
                // prepared state.
                Playlist.prepareComparison();
                // When the service still holds exactly the screen's playlist, only the player
                // state is copied over before the swap.
                if (!audioPlaylist.equals(playlist))
                {
                    // A different playlist in the service is left untouched; nothing is replaced
                    // or synced in that case.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new
                    // playlist by item, then by URI. For example, a playing item that now sits at
                    // index 5 gives 5; when it is not found, -1 leaves the new playlist's index
                    // unchanged.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's current player state, so the row
                // display matches what is actually playing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // handed over without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    final void setCurrentTime(String currentTime)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(currentTime);
        }
    }

    final void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text still
        // survives in the bundle.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an input playlist named like the static one, carrying the current shuffle and repeat
     * modes, and parks it in the manager's static slot. It then starts the EXPAND request with the
     * four resource array ids and asks for a save afterwards. The refresh spinner shows until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.valsavan.quraan.Audio43471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio43471_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist inputPlaylist = expander.setName("Audio43471/playlist_327503_272762_43471")
                .setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
        if (inputPlaylist != null)
        {
            // The playlist goes through a static handoff, so it must be stored before startService
            // sends the request that reads it.
            Audio43471_PlaylistManager.setCurrentPlaylist(inputPlaylist);
            intent.putExtra(FILES_RES, R.array.Audio43471_track_files);
            intent.putExtra(TITLES_RES, R.array.Audio43471_track_titles);
            intent.putExtra(DESCS_RES, R.array.Audio43471_track_descriptions);
            intent.putExtra(TYPES_RES, R.array.Audio43471_track_types);
            intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // When no input playlist can be built, the list is rebound to whatever playlist the
            // screen already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name defaults to OFF. valueOf either returns a constant or throws, so the
            // fallbacks below run only when getSharedPreferences returns null.
            String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlaybackOrder getPlaylistMode()
    {
        PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final
            // fallback.
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = PlaybackOrder.valueOf(modeName);
        }
        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                playbackOrder = playlist.getPlaybackOrder();
            }
            else if (audioService != null)
            {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else
            {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Records the first visible row and its top edge in pixels. For example, row 12 scrolled up by
     * 30 px stores listIndex 12 and listTop -30, which updateListAdapter restores with
     * setSelectionFromTop. The player state and current track are added when a playlist exists.
     */
    private void savePreferences()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // With no child rows the offset is 0, so an empty list restores to the top.
        int listTop = (topView == null) ? 0 : topView.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its player state; false while
     * the service or the playlist is missing.
     */
    final boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;

        if (audioService != null && playlist != null)
        {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE means
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the share text from the first source that applies. A prepared service supplies its
     * now-playing text, unless that is the no_track text, plus the URI for a remote item.
     * Otherwise the screen playlist's current item supplies its getTrackLabel text. When neither
     * gives any text, the screen title is used.
     */
    private Intent buildShareIntent()
    {
        String shareText = "";

        if (audioService != null && audioService.isPrepared())
        {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.isRemote())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }
                shareText += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = getTrackLabel(audioItem);
        }
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, ActionBarUtil.getTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is remembered in
     * progressWhenReady and onCreateOptionsMenu calls this method again.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a menu created later does not show a stale
     * spinner.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time. It is enabled only while the service holds this
     * screen's playlist. When the service is prepared, it sets the maximum, position and both time
     * labels, and schedules positionUpdater one second later if playing. An unprepared track
     * leaves the bar at 0. A fresh seek listener is attached, and the play and pause buttons
     * follow the service.
     */
    final void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled here only when the view reference is null, that is on
                    // the first refresh or after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, so the bar goes to 0 and
                    // the label reads "0:00"; the duration gets the same treatment below.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String seekPositionText = TimeFormatter.format(seekPosition);
                        setCurrentTime(seekPositionText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTime(durationText);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekChangeListener2(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE request
     * starts.
     */
    final void savePlaylist()
    {
        // Ask the playlist manager service to save the playlist
        Intent intent = new Intent("com.valsavan.quraan.Audio43471.PlaylistManager.action.SAVE", null,
                this, Audio43471_PlaylistManager.class);
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio43471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    // Resumes at the playlist's current index, or at 0 when the screen has no
                    // playlist yet. PLAYER_TYPE 0 matches the value onStart sends when binding.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio43471");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, which the
                // rewind call relies on. When the service is not on this playlist, only the
                // screen's cursor moves and the list is redrawn so the highlighted row follows it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist that the move comes from the user, not from a
                    // track ending.
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                PlaybackOrder mode = getPlaylistMode();
                // SEQUENTIAL switches to SHUFFLE; any other order switches back to SEQUENTIAL.
                if (mode == PlaybackOrder.SEQUENTIAL)
                {
                    setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        // onCreateContextMenu stores the row position as the item id and the action as the group
        // id. The position is offset by trackOffset here to get the playlist index; an id of -1
        // goes to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            handled = true;
            position = trackOffset + position;

            switch (item.getGroupId())
            {
                // Set as ringtone
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                // Set as notification sound
                case 2:
                {
                    if (notificationEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                // Set as alarm sound
                case 3:
                {
                    if (alarmEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                // Share
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        // Shares the chosen row's item, not the one now playing, and falls back to
                        // the screen title when the label is empty.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = getTrackLabel(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarUtil.getTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.getType().isLiveStream();

                            // Stored so onPrepareDialog knows which item to fetch info for, and so
                            // onSaveInstanceState can keep the fetch going across recreation.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads apply only to cacheable, non-live items. A connected cache
                        // service is called directly; otherwise it is started with a DOWNLOAD
                        // intent. Action 11 asks for play after download, and action 12 does not.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio43471");
                        }
                    }
                    break;
                }

                // Download for later
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13:
                {
                    // Cancelling needs the connected cache service; no intent is sent as a
                    // fallback here.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }

                case 14:
                {
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio43471");
                    break;
                }

                case 15:
                {
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio43471");
                    break;
                }

                // Pause
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        // Pause acts only when the service is on this playlist and the chosen row
                        // is its current track, so pausing another row does nothing.
                        boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position);
                        if (samePlaylist)
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stop
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        // Stop uses the same guard as pause: the service must hold this playlist
                        // and the row must be its current track.
                        boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position);
                        if (samePlaylist)
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset position
                case 18:
                {
                    boolean handledReset = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        // For the row now playing, the player seeks to 0 and the stored progress
                        // for the track id is cleared. Any other row only gets its stored progress
                        // cleared, which needs the cache service. The list is redrawn only when
                        // something was reset.
                        if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            handledReset = true;

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getTrackId(position), 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackId(position), 0);
                            handledReset = true;
                        }

                        if (handledReset)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Delete downloaded audio
                case 19:
                {
                    // Deletion goes through the connected cache service when there is one, and
                    // otherwise through a DELETE intent that starts it.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the layout and controls must exist before listeners and theme are
        // applied. Saved state must be restored before the playlist path is chosen, because it
        // decides the load age and the refresh flags.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the sticky ViewStub
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from music_controls.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
            {
                // Hide the music controls strip
                musicControlsStub.setVisibility(View.GONE);
            }
            else
            {
                // Apply theme
                TextView trackTitleText = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (trackTitleText != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException on a malformed string; the
                        // catch keeps the layout's own color in that case.
                        trackTitleText.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }

        // Start the analytics tracker
        Analytics.init(this);

        if (themeId == -1)
        {
            themeId = ActionBarUtil.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarUtil.setBackground(actionBar, false, themeHelper.getBackground(this, "list"));
            ActionBarUtil.applyTheme(this, actionBar, themeId);
        }

        // Cache view references
        ListView lv = getListView();

        // Register the ListView for the context menu
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio43471_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // True when a fetch was in progress or the info dialog was open before recreation. Either
        // case makes the playlist load use a max age of 0 instead of one day.
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
            gettingTrackItem = savedInstanceState.getParcelable(SIS_KEY_GETTING_TRACK_INFO);
            if (gettingTrackItem != null)
            {
                // Track info was being fetched, so keep the dialog up
                gettingInfo = true;
            }
            else
            {
                gettingInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SIS_KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlayback = false;

        // There are three paths. An idle manager with an expandable playlist triggers a load; an
        // idle manager with a static playlist lets the screen build it here and bind the list. A
        // busy manager means the screen waits for its broadcast.
        if (!Audio43471_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43471_track_types,
                    R.array.Audio43471_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Use a one-day maximum age unless track info is being restored
                long maxAge = 0;
                if (!showingTrackInfo && !gettingInfo)
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist is static, so build it directly
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName("Audio43471/playlist_327503_272762_43471").setTracks(this,
                        R.array.Audio43471_track_files, R.array.Audio43471_track_titles,
                        R.array.Audio43471_track_descriptions, R.array.Audio43471_track_types)
                        .setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

                updateListAdapter(lv);
            }
        }
        else
        {
            // On recreation, the expandable and refresh flags read from the bundle above are kept;
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                // Check if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43471_track_types,
                        R.array.Audio43471_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner at once, or as soon as the menu
            // exists.
            if (Audio43471_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Request that the hardware volume control keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onActivityCreated(this);

        AppInitializer.initialize(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // info.position is the raw row. The playlist lookup adds trackOffset, but the menu items
        // store the raw row, because onContextItemSelected adds the offset itself.
        int selectedId = info.position;
        selectedId = trackOffset + selectedId;
        if (playlist != null && playlist.isValidIndex(selectedId))
        {
            AudioItem audioItem = playlist.getItem(selectedId);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());

                // Track info is offered only when the row has an item; the other entries depend on
                // the feature switches, and the ringtone entry also needs telephony.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                // Don't offer ringtones on devices without telephony
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // The activity caches each dialog after this first build; per-showing data is filled in
        // onPrepareDialog.
        switch (id)
        {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState
                // can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new OkClickListener(this))
                        .setOnCancelListener(new DialogCancelListener2(this)).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider receives an intent built at menu creation time, so its text reflects
        // the track at that moment.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    Intent intent = buildShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        ActionBarUtil.addMenuItems(inflater, menu);

        // The refresh item is kept only when the playlist can be refreshed. A spinner that was
        // requested before the menu existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onActivityDestroyed(this);

        super.onDestroy();

        // The fetch is cancelled and its item dropped so a late result has nothing to apply to;
        // the service reference and background drawables are released as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        this.audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A row tap plays the playlist index, which is the position plus trackOffset; results
        // below 0 are ignored.
        int trackPosition = trackOffset + position;
        if (trackPosition >= 0)
        {
            playTrack(trackPosition);
            Analytics.trackEvent("Audio", "Play", "Audio43471");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListAdapter restores it
                // when the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                handled = true;

                Analytics.trackEvent("Audio", "Refresh", "Audio43471");
                Analytics.logEvent("Audio", "Refresh", null);

                break;

            case R.id.share:
                Intent intent = buildShareIntent();
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode changes the item is still
            // offered to ActionBarUtil and then the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; without one they fall
            // through and the mode is not changed.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = ActionBarUtil.handleOptionsItem(this, item);
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        LifecycleTracker.onActivityPaused(this);
        super.onPause();

        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The title falls back to track_has_no_title. Artist, album, year, shoutcast and
            // description each show their heading, divider line and text only when non-empty;
            // otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0)
                    {
                        titleText.setText(title);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Posted to the view's queue so it runs after the dialog lays out the
                            // new description text.
                            sv.post(new ScrollToEndRunnable(this, sv));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The fetch method depends on the item. A live stream is queried by URI with
            // TrackInfoTask, a bundled asset is read through its file descriptor with
            // TrackMetadataTask, and any other item is queried by URI with UrlTrackInfoTask. The
            // running task is kept in trackInfoTask either way.
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.getType().isLiveStream())
                {
                    TrackInfoListener2 listener = new TrackInfoListener2(this, audioItem);
                    TrackInfoTask task = new TrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(audioItem.getUri());
                }
                else
                {
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        TrackMetadataTask task = new TrackMetadataTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String trackFile = audioItem.getUri();
                            // Assets in a playlist folder are opened as folder/file, for example
                            // folder "a" and file "b.mp3" give "a/b.mp3". Before the playlist
                            // is loaded, the screen's own folder is used.
                            String folderName = playlist != null ? playlist.getFolder() : "Audio43471/playlist_327503_272762_43471";
                            if (folderName != null && !"".equals(folderName))
                            {
                                trackFile = folderName + "/" + trackFile;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // clears the fetch state and reports the error for this item.
                            AssetFileDescriptor aFd = this.getAssets().openFd(trackFile);
                            task.execute(aFd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (uiHandler != null)
                            {
                                // The error report is posted instead of run inline, so it happens
                                // after onPrepareDialog returns.
                                uiHandler.post(new TrackInfoErrorRunnable2(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    // A missing item cannot be fetched; the posted runnable handles it, and the
                    // failure is logged to analytics.
                    uiHandler.post(new NullItemRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == ABOUT_DIALOG)
        {
            AboutDialogs.updateAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Called each time the menu is shown, so the checked shuffle and repeat items always
        // follow the stored modes.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null)
        {
            SubMenu shuffleSubmenu = shuffleParent.getSubMenu();
            if (shuffleSubmenu != null)
            {
                int whichItem = getPlaylistMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(whichItem);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null)
        {
            SubMenu repeatSubmenu = repeatParent.getSubMenu();
            if (repeatSubmenu != null)
            {
                int whichItem = -1;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        whichItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;

                    default:
                        whichItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(whichItem);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, the manager's saved status picks the action: EXPANDED
        // re-expands, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable)
        {
            // Re-expand or reload the playlist upon restart
            LifecycleTracker.onActivityRestarted();
            PlaylistStatus status = Audio43471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable(SIS_KEY_LIST_STATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            // Applied after the list has been rebuilt, then dropped so later resumes do not jump
            // back.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so a later onResume in this same instance
        // restores it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(SIS_KEY_LIST_STATE, listState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable(SIS_KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is recorded only while the info dialog is shown and its scroll view
        // exists; otherwise the last stored value is written to the bundle as-is.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onActivityStarted(this);

        ActionBarUtil.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getStreamType(this);

        // Binding happens only when there is neither a bind nor one in progress. The START intent
        // carries the same PLAYER_TYPE 0 that the play button uses.
        if (!serviceBound && !serviceConnecting)
        {
            serviceConnecting = true;
            Intent intent = new Intent("com.valsavan.quraan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so the two stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valsavan.quraan.broadcast.STATE_CHANGED");
            filter.addAction("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valsavan.quraan.broadcast.POSITION_CHANGED");
            filter.addAction("com.valsavan.quraan.broadcast.TRACK_CHANGED");
            filter.addAction("com.valsavan.quraan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valsavan.quraan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback controls
        refreshPlaybackUi();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio43471_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (playlistLoadTask != null)
        {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Also unbinds a bind that has not connected yet. Unbinding a connection that was never
        // bound throws IllegalArgumentException, which these flags prevent.
        if (serviceBound || serviceConnecting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped, so the next refreshPlaybackUi looks them up again
        // and sets the title anew.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is dropped along with its pending request.
        hideRefreshProgress();

        LifecycleTracker.onActivityStopped(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
