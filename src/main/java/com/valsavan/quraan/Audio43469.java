/*
 * Shows the tracks of one playlist, built from the R.array.Audio43469_track_* resources, and
 * drives their playback through a bound AudioService. When the list is expandable,
 * Audio43469_PlaylistManager loads, expands and saves it as Audio43469_playlist.json and reports
 * back by broadcast to PlaylistManagerReceiver, which installs the result; otherwise onCreate
 * builds the list directly. onStart binds the service and registers three receivers, and onStop
 * saves an expandable list, unbinds and unregisters them, so the receivers call into the
 * package-private helpers here only between the two. Playback commands are startService intents
 * carrying the service's own action strings. Shuffle and repeat modes persist in shared
 * preferences, and the list's scroll position in the activity's own preferences.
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio43469 extends SherlockListActivity implements View.OnClickListener {
    static boolean mayPlayOnStartup = true;
    /**
     * Static, so one helper serves all instances; onCreate uses it for the action bar's list
     * background.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Audio43469$PlaylistManagerReceiver playlistManagerReceiver;
    private AsyncTask<?, ?, ?> loadTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it while the dialog
     * shows, onCreate restores it from TrackInfoScrollY, and prepareTrackInfo sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Track details that onPrepareDialog puts into the info dialog. A null or empty value hides
     * that section's heading, rule and text, except the title, which falls back to a placeholder
     * string. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo only when non-null, and a
     * restored value makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track info; onDestroy cancels it, while stopTrackInfoTask only
     * drops the reference.
     */
    DownloadTask trackInfoTask;
    /**
     * True when the playlist goes through Audio43469_PlaylistManager. onStop then saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    boolean pendingRestore;
    private boolean configurationChanging;
    /**
     * List view state carried from onRestoreInstanceState to onResume, applied once there and then
     * cleared.
     */
    private Parcelable listState;
    /**
     * Refresh action item. It is null until the menu is created and whenever the refresh entry is
     * removed, and in those cases showRefreshProgress must defer its request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks a pending spinner request, not a visible spinner. showRefreshProgress sets it only
     * when refreshMenuItem is missing, and onCreateOptionsMenu replays it. It is kept across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the info dialog is open. onPrepareDialog fills dialog 2 only while it is true, and
     * onCreate loads the playlist with age 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to get playlist indices. Context menu item IDs hold the raw
     * position, so onContextItemSelected adds the offset itself.
     */
    private int listOffset;
    /**
     * Playlist shown by this screen. PlaylistManagerReceiver replaces it when the manager
     * publishes a list, and it is handed to the service before playback.
     */
    Playlist playlist;
    AudioCacheStore infoLoader;
    /**
     * Package-private so the receivers can move it. It is looked up lazily, re-fetched at the
     * start of each updateSeekBar call and cleared in onStop.
     */
    SeekBar seekBar;
    /**
     * Elapsed-time text, filled in on first use by setCurrentTime.
     */
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string, and onSaveInstanceState saves it.
     */
    String statusText;
    /**
     * Player service; null whenever it is not available, and cleared again in onDestroy, so
     * callers test it before use.
     */
    AudioService audioService;
    private Audio43469$AudioServiceReceiver audioServiceReceiver;
    boolean cacheBound;
    /**
     * Cache service. When it is null, cache actions are sent as AudioCacheService intents instead
     * of direct calls.
     */
    AudioCacheService audioCacheService;
    private Audio43469$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet read. onCreate fills it from ActionBarUtil, and it selects the action bar's
     * styling and title.
     */
    int themeId = -1;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Single reused toast, so repeated mode changes replace the text on screen instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Together with serviceBindRequested, this keeps onStart from binding again and tells onStop
     * whether to unbind.
     */
    boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries are offered and acted on. shareMenuEnabled
     * decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkShowsTime = false;
    /**
     * Posts dialog error runnables from onPrepareDialog so they run after the preparation has
     * returned.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Started by blinkCurrentTime and stopped by showCurrentTime; its callback receives this
     * screen.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new IndicatorCallback(this));
    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable seekUpdater = new SeekBarUpdater(this);
    /**
     * Builds the sharing text for one item: the title followed by (artist, album, year) with
     * absent parts left out, then the URI for remote items, all inside the listening_to string.
     * Example: title T, no artist, album B and year 2001 give T (B, 2001). With an empty title
     * only the URI is used, without the details or a remote suffix. A null item, or one lacking
     * both title and URI, puts an empty string into listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackString = "";
        if (audioItem != null) {
            trackString = audioItem.getTitle();
            if (trackString == null || trackString.length() <= 0) {
                trackString = audioItem.getUri();
                if (trackString == null || trackString.length() <= 0) {
                    trackString = "";
                } else {
                    trackString = audioItem.getUri();
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackString = trackString + " (";
                    if (haveArtist) {
                        trackString = trackString + artist;
                        if (haveAlbum) {
                            trackString = trackString + ", " + album;
                        }
                        if (haveYear) {
                            trackString = trackString + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackString = trackString + album;
                        if (haveYear) {
                            trackString = trackString + ", " + year;
                        }
                    } else if (haveYear) {
                        trackString = trackString + year;
                    }
                    trackString = trackString + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackString.length() > 0) {
                        trackString = trackString + " ";
                    }
                    trackString = trackString + audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    /**
     * listIndex is a playlist index that already includes listOffset. type must be
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getSoundTypeName
     * throws IllegalArgumentException for any other value. The checks run in this order: storage
     * mounted, playlist present, index valid, not a live stream, telephony present for ringtones.
     * The actual work is done by SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int listIndex, int type) {
        // Every other state refuses the request, including the read-only state.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (!playlist.isValidIndex(listIndex)) {
                    audioItem = null;
                } else
                    audioItem = playlist.getItem(listIndex);
                // An index outside the playlist and a null item both end in the same error toast.
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the sound type are all the service
                        // receives for this request.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setIntent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load Audio43469_playlist.json, passing age as its maximum age
     * in milliseconds. onCreate uses 0 when restoring the info dialog or a pending item and 24 *
     * 60 * 60 * 1000 = 86,400,000 otherwise, and onRestart uses the same day. The outcome arrives
     * at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void requestPlaylistLoad(long age) {
        Intent intent = new Intent("com.valsavan.quraan.Audio43469.PlaylistManager.action.LOAD",
                null,
                this,
                Audio43469_PlaylistManager.class);
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME",
                "Audio43469_playlist.json");
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and only swapping
     * its playlist afterwards. Each call reapplies the scroll position saved by savePosition, or
     * row 0 at offset 0 when nothing is stored. When pendingRestore is set and both a playlist and
     * the service exist, track 0 starts if the service asks for autoplay, or has autoplay enabled
     * while holding another playlist. The flag is then cleared, so this runs once. A null listView
     * skips everything.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio43469));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (pendingRestore && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playPending = audioService.needsAutoplay();
                boolean playNeeded = playPending || (audioService.isAutoplayEnabled() && !playlistPlaying);
                if (playNeeded) {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon, and a layout without the indicator is
     * skipped.
     */
    void updateShuffleIndicator(PlaybackOrder mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * icon. It stores the mode name under PLAYLIST_MODE in the "com.valsavan.quraan.AudioActivity"
     * preferences, which is where getShuffleMode reads it from. A null or empty toastString shows
     * no toast.
     */
    private void setShuffleMode(PlaybackOrder mode, String toastString) {
        if (playlist != null) {
            playlist.setPlaybackOrder(mode);
            // Switching to SHUFFLE reorders the screen's list at once; switching to SEQUENTIAL
            // only changes its order flag.
            if (mode == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list takes the mode too. It is reshuffled only when hasSameOrder reports
        // that it differs from the screen's list, or when the screen has no list.
        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(mode);
            boolean newPlaylist;
            if (playlist != null)
                newPlaylist = !servicePlaylist.hasSameOrder(playlist);
            else
                newPlaylist = true;
            if (mode == PlaybackOrder.SHUFFLE && newPlaylist) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can parse it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other mode is shown as off.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's list, updates the icon and stores the
     * name under REPEAT_MODE, where getRepeatMode reads it. Unlike setShuffleMode, it sets the
     * mode on the service itself rather than on the service's playlist. A null or empty
     * toastString shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Creates the toast on first use and afterwards only changes its text, so a call while it is
     * visible updates that same toast.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this screen's playlist. Each button is looked up on first use, and a missing one is skipped.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPlaying;
        if (!playing || !isPlayingThisPlaylist())
            showPlaying = false;
        else
            showPlaying = true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the given track has a copy in the audio cache.
    boolean isCached(String uri) {
        // The service and the URI are checked before the path is built, so an unbound cache or an
        // empty URI gives false without a file lookup.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the track at a playlist index. It marks the index current, hands the list to the
     * service with autoplay off, and sends the play action with TRACK_INDEX. The item is read from
     * the adapter at the same index, and a null item stops the method before anything is sent.
     * With no service nothing starts, though the index stays marked. If the connection has not
     * arrived, the play intent is also used to bind; otherwise updateSeekBar refreshes the
     * controls at once.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(listIndex);
        if (audioItem == null) {
            return;
        }

        boolean setList = true;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoplay(false);
        } else
            setList = false;
        if (setList) {
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", listIndex);
            startService(startIntent);
            // Dropping the title view makes the next updateSeekBar fetch the service's now-playing
            // text, because it sets the title only while this reference is null.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(startIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands masterList to the service, first carrying over the service's position and player state
     * when it holds a list. If that list equals this screen's playlist, only the state is copied.
     * If it is a different playlist, the method returns and the service keeps its own list.
     * Otherwise the service's index is reused when its item is the service's current item; if not,
     * the current item is searched in masterList by item and then by URI. Example: service index 4
     * with the current item at masterList position 7 gives 7. A service without a list receives
     * masterList directly.
     */
    void updateServicePlaylist(Playlist masterList) {
        if (audioService != null && masterList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                boolean sameList = serviceList.equals(playlist);
                if (!sameList) {
                    if (!serviceList.isSamePlaylist(masterList)) {
                        return;
                    }
                    int placeIndex = serviceList.getCurrentIndex();
                    boolean samePlace;
                    if (placeIndex != -1) {
                        AudioItem audioItem = serviceList.getItem(placeIndex);
                        samePlace = AudioItem.isSame(audioItem, audioService.getCurrentItem());
                    } else {
                        samePlace = false;
                    }
                    if (!samePlace) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            placeIndex = masterList.indexOf(audioItem);
                            if (placeIndex == -1) {
                                placeIndex = masterList.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            placeIndex = -1;
                        }
                    }
                    if (masterList.isValidIndex(placeIndex)) {
                        masterList.setCurrentIndex(placeIndex);
                    }
                }
                // Reached for an equal list or a matching playlist, never after the early return
                // above.
                masterList.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(masterList);
            audioService.syncPlaylist();
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expansion by the manager. The expander builds a named list with the stored modes
     * but, unlike the direct path in onCreate, without tracks. It is published through
     * setCurrentPlaylist, and the intent passes the resource array IDs for files, titles,
     * descriptions and types together with a request to save afterwards. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. When build returns null, a toast
     * appears and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.valsavan.quraan.Audio43469.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio43469_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist newList = expander.setName("Audio43469/playlist_327503_272762_43469").setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
        if (newList != null) {
            // Published before startService, so the list is in place before the manager is asked
            // to expand it.
            Audio43469_PlaylistManager.setCurrentPlaylist(newList);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43469_track_files);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43469_track_titles);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43469_track_descriptions);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43469_track_types);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43469_playlist.json");
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. valueOf never returns
     * null, so the fallback to the list, then the service, then OFF applies only if
     * getSharedPreferences gives null. An unknown stored name throws IllegalArgumentException
     * instead.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
     */
    final PlaybackOrder getShuffleMode() {
        PlaybackOrder result = null;
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaybackOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlaybackOrder();
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first visible row and its top edge so updateListAdapter can scroll back with
     * setSelectionFromTop. Example: row 12 first with 30 pixels scrolled off gives listIndex 12
     * and listTop -30. With no visible child the top is stored as 0. The playlist's player state
     * and current index are written too. It is called from onPause and before a refresh.
     */
    private void savePosition() {
        int firstVisibleItem = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Decides whether service events and controls concern this screen. It is false while the
     * service is unbound or there is no playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops loadingIndicator and shows the elapsed time. It does nothing, including not stopping
     * the updater, until timeCurrent has been looked up.
     */
    void showCurrentTime() {
        if (loadingIndicator != null && timeCurrent != null) {
            loadingIndicator.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony, and a missing TelephonyManager is treated as a
     * phone. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the share text in this order. First comes the prepared service's now-playing text
     * inside listening_to, unless it equals no_track, plus the URI of a remote current item.
     * Without a prepared service, buildTrackLabel is used for the playlist's current item. The
     * last resort is the action bar title inside listening_to. Example: a remote stream with empty
     * now-playing text shares just its URI.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = buildTrackLabel(audioItem);
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarUtil.getTitle(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Applying the progress view clears progressVisible, since that flag only records a request
     * made before refreshMenuItem existed.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Returns the bar and the elapsed time to zero, looking the bar up again if onStop cleared it.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears both a visible spinner and any deferred spinner request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * Syncs the seek bar with the service; the bar is enabled only while the service holds this
     * playlist. A prepared track then sets the maximum to the duration, the progress and elapsed
     * time to the position, and the total time text, with -1 from the service shown as 0:00. An
     * unprepared track shows progress 0. Each call installs a fresh SeekBarListener.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Only a playing service schedules the updater; a paused one leaves the
                        // position fixed.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before asking it to
     * save to Audio43469_playlist.json. It is called after a load and from onStop.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.valsavan.quraan.Audio43469.PlaylistManager.action.SAVE", null, this, Audio43469_PlaylistManager.class);
        intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43469_playlist.json");
        Audio43469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts loadingIndicator. Paused states and a paused loaded playlist call this.
     */
    void blinkCurrentTime() {
        if (loadingIndicator != null) {
            loadingIndicator.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's list to the service and starts from the list's
                    // current index, or from 0 without a list, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio43469");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Pause and stop need the service; without it the tap does nothing.
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the list's current index and redraw the rows, and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // A tap toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Item IDs carry the adapter position set in onCreateContextMenu, so listOffset is added here
     * to get the playlist index. The group ID picks the action. An item ID of -1 or an unlisted
     * group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            index += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each
                    // only while its flag is on.
                    if (ringtoneEnabled) {
                        setAsSound(index,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(index,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(index,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Share sends the item's buildTrackLabel text, or the action bar title inside
                    // listening_to when that text is empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActionBarUtil.getTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Group 6 remembers the item and opens dialog 3, whose onPrepareDialog
                            // starts the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Groups 11 and 12 download cacheable items that are not live streams.
                        // They differ only in the autoplay flag: true for 11 and false for 12,
                        // both in the direct call's last argument and in the intent's AUTOPLAY
                        // extra.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio43469");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the item.
                case 14:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio43469");
                    break;
                case 15:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio43469");
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the index
                    // is its current track, so another row's menu leaves playback alone.
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean offsetCorrect = playlist.isCurrentIndex(index);
                        if (servicePlaylistSet && offsetCorrect) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean offsetCorrect = playlist.isCurrentIndex(index);
                        if (servicePlaylistSet && offsetCorrect) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean offsetCorrect = playlist.isCurrentIndex(index);
                        // With no cache service and the track not current, nothing is reset and
                        // the list is not redrawn.
                        boolean changed;
                        if (servicePlaylistSet && offsetCorrect) {
                            audioService.syncPlaylist();
                            audioService.setAutoplay(false);
                            // Resets the resume position to 0 in the service when this track is
                            // current, and in the cache under getTrackId in either case. The rows
                            // are then redrawn to show the change.
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            changed = true;
                            audioCacheService.setProgress(playlist.getTrackId(index), 0);
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deleting the cached copy goes directly to the cache service when it is
                    // available, and otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.valsavan.quraan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls, restores the saved fields and obtains the playlist.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.audio_list);
        // Inflates the music_controls layout into the stub; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ID given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A colour string that parseColor rejects leaves the title's default colour.
                    try {
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // The transport buttons and the two indicator boxes all send their clicks to onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null)
            view.setOnClickListener(this);
        Analytics.init(this);
        if (themeId == -1) {
            themeId = ActionBarUtil.getThemeId(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarUtil.setBackground(bar, false, themeHelper.getBackground(this, "list"));
            ActionBarUtil.applyTheme(this, bar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // The background image is released again in onDestroy.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio43469_background_image);
        }
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }
        boolean update = false;
        // Restores the fields written by onSaveInstanceState. A saved pendingItem sets update, so
        // the playlist is requested with age 0.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                update = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A restored title is shown at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        pendingRestore = false;
        // If the manager is not already loading or expanding, an expandable list is requested from
        // it. The maximum age is 0 while the info dialog or a fetch is being restored, and 24 * 60
        // * 60 * 1000 = 86,400,000 ms otherwise. A list that is not expandable is built directly
        // from the resource arrays and attached.
        if (!Audio43469_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43469_track_types, R.array.Audio43469_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age;
                if (showingTrackInfo || update) {
                    age = 0;
                } else {
                    age = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(age);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName("Audio43469/playlist_327503_272762_43469").setTracks(this, R.array.Audio43469_track_files, R.array.Audio43469_track_titles, R.array.Audio43469_track_descriptions, R.array.Audio43469_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else {
            // While the manager is busy, its result arrives through PlaylistManagerReceiver. On a
            // fresh start the expandability is worked out here, and a running expansion shows the
            // spinner.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43469_track_types, R.array.Audio43469_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio43469_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onActivityCreated(this);
        AppInitializer.initialize(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Offers the entries for one row. Item IDs hold the raw adapter position, while validity is
     * checked on position plus listOffset; with no playlist or an invalid index the menu stays
     * empty. Track info is offered only for a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listIndex = adapterInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterInfo.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterInfo.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterInfo.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialog 0 (about), dialog 2 (track info) and dialog 3 (indeterminate progress while
     * info is fetched). Dialog 2's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. The activity creates each dialog once and calls onPrepareDialog before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is built, so it reflects the track at that
     * moment. The refresh item is kept only when needRefreshAction is set, and a spinner request
     * made earlier is replayed onto it.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    sap.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarUtil.addMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info task and drops the references to the item, the service and the
     * background image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onActivityDestroyed(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the clicked row at position plus listOffset; a negative index is skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int listIndex = position + listOffset;
        if (listIndex >= 0) {
            playTrack(listIndex);
            Analytics.trackEvent("Audio", "Play", "Audio43469");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here return true. Others, including the shuffle items, which leave handled
     * false, are offered to ActionBarUtil and then to the superclass. Repeat items act only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // updateListAdapter can reapply it.
                savePosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio43469");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled && !ActionBarUtil.handleOptionsItem(this, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onActivityPaused(this);
        super.onPause();
        savePosition();
        configurationChanging = false;
    }

    /**
     * Fills the info view for dialog 2, starts the info fetch for dialog 3 and updates the
     * analytics notice for dialog 0.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set; a missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each show their heading, rule and
                // text only for a non-empty value, and hide all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (rule != null)
                        rule.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (rule != null)
                        rule.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (rule != null)
                        rule.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (rule != null)
                        rule.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (rule != null)
                        rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the description has been
                            // laid out.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (rule != null)
                        rule.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use TrackInfoTask with ShoutcastInfoCallback on the URI, assets use
                // TrackMetadataTask on a file descriptor, and other items use UrlTrackInfoTask on
                // the URI.
                if (audioItem.getType().isLiveStream()) {
                    pendingItem = audioItem;
                    ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this,
                            audioItem);
                    TrackInfoTask task = new TrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this,
                            audioItem);
                    if (audioItem.isAsset()) {
                        TrackMetadataTask task = new TrackMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.getUri();
                            // An asset path is the playlist folder plus the URI, or the fixed
                            // folder name when there is no playlist. Example: folder F and URI
                            // a.mp3 open F/a.mp3, while a null or empty folder opens a.mp3.
                            String playlistName = playlist != null ? playlist.getFolder() : "Audio43469/playlist_327503_272762_43469";
                            if (playlistName != null && !"".equals(playlistName)) {
                                fileName = playlistName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the task and the item and
                            // posts an error runnable instead of running the task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable3(this, audioItem));
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without a pending item, an error runnable is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new MissingItemRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            AboutDialogs.updateAnalyticsNotice(dialog);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, rereads the manager's status. EXPANDED expands again, SAVED reloads
     * with a one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onActivityRestarted();
            PlaylistStatus status = Audio43469_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Held until onResume, which applies it once.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Cleared after use so later resumes keep the user's own scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. pendingItem is written only when non-null, and the
     * dialog scroll only while the info dialog shows with its view; otherwise trackInfoScrollY
     * keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressVisible);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onActivityStarted(this);
        ActionBarUtil.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getStreamType(this);
        // Binds only when there is neither a connection nor a pending request; onStop resets both
        // flags.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.valsavan.quraan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE",
                    0);
            bindService(bindIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so registrations and unregistrations stay paired across
        // start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.valsavan.quraan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valsavan.quraan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valsavan.quraan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valsavan.quraan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio43469$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valsavan.quraan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio43469$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio43469$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Brings the controls up to date after time away, since no broadcasts were received while
        // stopped.
        updateSeekBar();
        Analytics.startSession(this, "Audio");
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it unbinds,
     * unregisters the receivers, drops the cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio43469_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // A binding whose connection has not arrived yet is undone too.
        if (serviceConnected || serviceBindRequested) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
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
        // The title view and the seek bar are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onActivityStopped(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Static entry points for ShoutcastInfoCallback, each handing the job to the member that does it.

    static void clearTrackInfoState(Audio43469 activity) {
        // With pendingItem null, onSaveInstanceState writes no GettingTrackInfo entry, so a
        // recreated screen does not request the playlist with age 0 on its account.
        activity.pendingItem = null;
    }

    static void stopTrackInfoTask(Audio43469 activity) {
        // Drops the reference without cancelling the task; onDestroy then has no task to cancel.
        activity.trackInfoTask = null;
    }

    /**
     * A new track-info dialog opens scrolled to the top.
     */
    static void prepareTrackInfo(Audio43469 activity) {
        activity.trackInfoScrollY = 0;
    }
}
