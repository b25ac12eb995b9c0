/*
 * A list screen that shows one fixed playlist and controls its playback through a bound
 * AudioService. The playlist is built from resource arrays, or loaded and expanded through
 * Audio43173_PlaylistManager. onCreate builds the views and either builds the playlist directly or
 * asks the manager for it. onStart binds the service and registers three broadcast receivers that
 * update the seek bar, title and list, and onStop undoes both. Buttons, list taps and menus become
 * Intents started on the service, while shuffle and repeat modes are kept in shared preferences
 * and copied onto both the local and the service playlist.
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
import android.content.res.Resources;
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

public class Audio43173 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids for showDialog and onCreateDialog; they are a separate numbering from the
     * context-menu group ids below.
     */
    private static final int ABOUT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Context-menu group ids; onContextItemSelected switches on the group to pick the action and
     * reads the list position from the item id.
     */
    private static final int SETTING_RINGTONE = 1;
    private static final int SETTING_NOTIFICATION_SOUND = 2;
    private static final int SETTING_ALARM_SOUND = 3;
    private static final int SHARING_TRACK = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Handed to the service as its autoplay setting through getListPosition; no code in this class
     * assigns it.
     */
    private static boolean mayPlayOnStartup = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * The list shown on screen; null until onCreate builds it or the manager receiver delivers it.
     * Controls act on the service only when isSamePlaylist says the service holds this same list.
     */
    Playlist playlist;
    AsyncTask<?, ?, ?> playlistTask;
    private StreamType playerType = StreamType.STREAM;
    private Toast statusToast = null;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched; set from the context menu, read when the progress
     * dialog opens, and saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    private ImageView backgroundImage;
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found again by updateSeekBar on every call and cleared in onStop; the receivers null-check
     * it before use.
     */
    SeekBar seekBar;
    /**
     * Null until the service connection sets it and again after onDestroy; every use is guarded by
     * a null check or isPlaylistPlaying.
     */
    AudioService audioService;
    boolean audioServiceBound = false;
    /**
     * Set whenever bindService is called, so onStart does not bind twice and onStop still unbinds
     * while audioServiceBound is false.
     */
    private boolean bindRequested = false;
    private Audio43173$AudioServiceReceiver audioServiceReceiver;
    private Audio43173$SetRingtoneReceiver setRingtoneReceiver;
    private Audio43173$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches checked both when building the context menu and again when one of its items
     * is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the spinner should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies it later, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh action in the options menu; it is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist is built by the manager's expansion; it decides the onRestart reload
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList starts track 0 if the service is idle or stopped on a different
     * playlist, then clears it.
     */
    boolean pendingListScroll;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reset to 0 for a
     * new dialog by updateTrackInfoFields.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections; an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info task, stored so onDestroy can cancel it.
     */
    DownloadTask trackInfoTask;
    private CacheUpdateTask pendingLoadTask;
    private boolean retainingConfiguration;
    private Parcelable listState;
    /**
     * Added to every list position to turn it into a playlist index.
     */
    private int listOffset;
    /**
     * -1 means not yet resolved; onCreate looks the theme up only once.
     */
    int themeId = -1;
    /**
     * Last text given to setTrackTitle; the receiver compares it with the no-track string, and it
     * is restored after recreation.
     */
    String statusText;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    boolean showTimeNext = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
    /**
     * Blinks the current time while playback is paused; blinkCurrentTime starts it and
     * showCurrentTime stops it.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new VisibilityToggleTask(this));
    /**
     * Posted on the seek bar one second ahead by updateSeekBar, and only while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateTask(this);

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas. With
     * title "T", artist "L" and year "E" it gives "T (L, E)". A remote item gets " " plus its
     * URI appended. An item with no title uses its URI alone and gets no parenthesis.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text == null || text.length() <= 0) {
                text = item.getUri();
                if (text != null && text.length() > 0) {
                    // An item without a title falls back to its URI, or to the empty string when
                    // the URI is also missing.
                    text = item.getUri();
                } else {
                    text = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The URI is appended only in the titled branch; the untitled branch already shows
                // the URI alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
        }

        // Every result, even for a null item, is wrapped in the listening_to format with the built
        // text as its argument.
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; each branch needs the bound service or the local playlist and
        // shows nothing when it is missing, except prev and next, which toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is pointed at this playlist before every play, so pressing play
                    // takes over from any other list it held.
                    audioService.setPlaylist(this.playlist);
                    audioService.syncPlaylist();

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no local playlist, the play request asks for track 0.
                    int currentFileIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", currentFileIndex);
                    startIntent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio43173");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, prev goes to the service. Otherwise only
                // the local selection moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as prev: skip through the service, or move the local selection with a
                // MANUAL advance reason.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                PlaybackOrder currentMode = this.getShuffleMode();
                // A toggle: SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL,
                // each with a toast naming the new state.
                if (currentMode == PlaybackOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode currentMode = this.getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks are set each time the menu is prepared, because the indicator boxes can
        // change the modes without the menu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                PlaybackOrder currentMode = this.getShuffleMode();
                int itemId = (currentMode == PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem enabledItem = submenu.findItem(itemId);
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode currentMode = this.getRepeatMode();
                int itemId;
                switch (currentMode) {
                    // default shares OFF's branch, so an unexpected mode shows the off entry
                    // checked.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem enabledItem = submenu.findItem(itemId);
                if (enabledItem != null) {
                    enabledItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built now, so its text reflects the track at the time
        // the menu was created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarUtil.addMenuItems(inflater, menu);

        // The item is kept for showRefreshProgress; if a refresh started before the menu existed,
        // refreshInProgress is true and the spinner is applied now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The shuffle cases leave result false, so those items also reach
        // ActionBarUtil.handleOptionsItem and the superclass. Repeat cases return true only when a
        // playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio43173");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // Items not handled above go to ActionBarUtil, then to the superclass.
        result = result || ActionBarUtil.handleOptionsItem(this, item);
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The mode is applied in order to the local playlist, the service's playlist, the indicator
     * icon and the preference, then a toast is shown if text was given.
     */
    private void setShuffleMode(PlaybackOrder mode, String messageText) {
        if (this.playlist != null) {
            this.playlist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one; a list already in the same order is left as it is.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, and commit
                // writes it before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast with the new shuffle mode if messageText is not empty.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Repeat is set on the service itself, not only on its playlist, and then on the local
     * playlist, icon and preference.
     */
    private void setRepeatMode(RepeatMode mode, String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by getRepeatMode with valueOf, so only RepeatMode constant names are
                // written here.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast with the new repeat mode if messageText is not empty.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no constant
            // instead of returning null. The fallbacks below therefore run only when
            // getSharedPreferences returns null.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    final PlaybackOrder getShuffleMode() {
        PlaybackOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same rule as getRepeatMode: with preferences present, the result is the stored name
            // or SEQUENTIAL, and the playlist and service fallbacks are not reached.
            mode = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaybackOrder();
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reuses one Toast instance, so each new message changes the text of the existing toast rather
     * than creating another one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    private void updateShuffleIndicator(PlaybackOrder mode) {
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            Resources resources = getResources();
            // Any order other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorShuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorShuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            Resources resources = getResources();
            // Any mode not listed falls back to the off icon.
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorRepeat.setImageDrawable(resources.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the caller reports playing and the service holds this playlist;
        // in every other case play is shown. Buttons are looked up again if not yet cached.
        boolean visible = isPlaying && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position plus the offset gives the playlist index; a negative result is
        // ignored.
        int currentTrack = listOffset + position;

        if (currentTrack >= 0) {
            playTrack(currentTrack);
            Analytics.trackEvent("Audio", "Play", "Audio43173");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Marks the index as current, then plays it through the service only when the adapter has an
     * item there and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(trackIndex);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            // Autoplay is turned off before the explicit play request.
            this.audioService.setAutoplay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Make sure the new track title will be shown
            this.trackTitleView = null;
            // Without a binding, the service is bound with the same intent. With one,
            // updateSeekBar runs now, and because trackTitleView was just cleared it sets the
            // title from the service.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
     * the ringtone-type rule. It then hands the item, playlist folder and type to
     * SetRingtoneService, whose reply reaches SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(storageState);

        if (!available) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure playlist has been loaded or downloaded.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives a null item and the could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioItem.getType().isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only TYPE_RINGTONE is refused, and only when isWifiOnly returns false; the same test
            // hides the ringtone entry in the context menu.
            if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            setRingtoneIntent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the toasts above; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist; maxAge goes with it in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the manager receiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.valsavan.quraan.Audio43173.PlaylistManager.action.LOAD",
                null, this, Audio43173_PlaylistManager.class);
        loadIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43173_playlist.json");
        loadIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds a named playlist shell carrying the current modes and puts it in the manager's static
     * slot. It then starts the manager with the resource array ids and a save flag, so the service
     * fills and saves that shell. The spinner shows until the receiver's EXPANDED or ERROR reply.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.valsavan.quraan.Audio43173.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio43173_PlaylistManager.class);

        PlaybackOrder shuffleMode = this.getShuffleMode();
        RepeatMode repeatMode = this.getRepeatMode();
        String activityName = this.getClass().getName();
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist expandablePlaylist = expander.setName("Audio43173/playlist_327503_272762_43173")
                .setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(shuffleMode)
                .setRepeatMode(repeatMode).setActivityClassName(activityName).build();
        // If the shell cannot be built, nothing is sent; a toast is shown and the list is
        // refreshed with the playlist already held.
        if (expandablePlaylist != null) {
            Audio43173_PlaylistManager.setPlaylist(expandablePlaylist);
            expandIntent.putExtra(
                    "com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio43173_track_files);
            expandIntent.putExtra(
                    "com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio43173_track_titles);
            expandIntent.putExtra(
                    "com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio43173_track_descriptions);
            expandIntent.putExtra(
                    "com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio43173_track_types);
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME",
                    "Audio43173_playlist.json");
            expandIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

    /**
     * Without a menu item the flag is set instead, so onCreateOptionsMenu shows the spinner once
     * the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and the pending flag together, so a later menu creation does not show it
     * again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It restores the
     * scroll saved by savePlaybackPosition, then acts once on pendingListScroll. A null list view
     * does nothing.
     */
    void refreshList(ListView l) {
        if (l != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio43173));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Load the previously stored scroll position and restore it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Example: stored listIndex 5 and listTop -30 put row 5 at the top, shifted 30
                // pixels up, as it was when saved.
                int position = prefs.getInt("listIndex", 0);
                int offset = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(position, offset);
            }

            // Starts track 0 only when the service is idle, or stopped while holding a different
            // playlist; the flag is cleared either way.
            if (this.pendingListScroll && this.playlist != null && this.audioService != null) {
                boolean serviceHasPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() ||
                        (this.audioService.isStopped() && !serviceHasPlaylist)) {
                    this.playTrack(0);
                }
                pendingListScroll = false;
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its state; a stopped service still
     * holding this list gives true.
     */
    final boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Finds the seek bar again on every call. With the service on this playlist it enables the bar
     * and, once prepared, fills position, total time and title. Otherwise the bar is disabled, as
     * happens in onStart before the service is bound.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The file resource has been loaded
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when no title view is cached;
                    // playTrack and onStop clear the cache to force this.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 means the position is unknown and is shown as zero; the same rule applies
                    // to the duration below.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedules the progress task one second ahead, and only while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));

                // Runs even when the track is not yet prepared, so the buttons follow isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    final void setTrackTitle(String trackTitle) {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                // Inflate the scrolling track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new AudioDismissClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new AudioTaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each of the five optional sections shows its heading, divider and text only when
                // its value is non-empty, and hides all three otherwise. The title instead falls
                // back to a no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a runnable posted to the scroll view
                            // rather than at once, after the description text is set.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollOffsetRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Chooses the fetch by item kind. A live stream is queried by URI, an asset is
                // read through an AssetFileDescriptor, and any other item is fetched from its URL.
                // Each task is stored in trackInfoTask so onDestroy can cancel it.
                AudioItem currentItem = this.pendingTrackInfoItem;
                if (currentItem != null) {
                    if (currentItem.getType().isLiveStream()) {
                        TrackInfoListener listener = new TrackInfoListener(this, currentItem);
                        TrackInfoTask liveTask = new TrackInfoTask(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(currentItem.getUri());
                    } else {
                        MetadataInfoListener listener = new MetadataInfoListener(this, currentItem);
                        if (currentItem.isAsset()) {
                            TrackMetadataTask metadataTask = new TrackMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                String filename = currentItem.getUri();
                                // With no playlist, a fixed folder name is used for the asset
                                // path.
                                String folder = this.playlist != null ? this.playlist.getFolder() : "Audio43173/playlist_327503_272762_43173";
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "F" and URI "a.mp3" give the asset path
                                    // "F/a.mp3"; a null or empty folder leaves the URI as the
                                    // path.
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new ErrorInfoTask(this, currentItem));
                                }
                            }
                        } else {
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(currentItem.getUri());
                        }
                    }
                } else {
                    // With no pending item, an error toast is posted and the failure is logged.
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoErrorToast(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            case ABOUT_DIALOG:
                AboutDialogs.updateAnalyticsNotice(dialog);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onActivityDestroyed(this);
        super.onDestroy();

        // cancel(true) also interrupts a running task, and the field is cleared so nothing refers
        // to it afterwards.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        this.audioService = null;

        // Both the image and background drawables are removed so the view no longer holds the
        // loaded image.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onActivityPaused(this);
        super.onPause();
        // Saves the list scroll and the playlist's state and current index each time the screen
        // loses focus.
        this.savePlaybackPosition();
        this.retainingConfiguration = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // any status other than EXPANDED or SAVED does nothing.
        if (this.playlistExpandable) {
            LifecycleTracker.onActivityRestarted();
            PlaylistStatus status = Audio43173_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than one day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void savePlaybackPosition() {
        // The first visible row and its top offset are stored so refreshList can restore the exact
        // scroll. Example: row 5 scrolled 30 pixels up saves 5 and -30.
        int currentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();

        // Save the current scroll position of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentPosition);
                editor.putInt("listTop", offset);

                // Save the current playback state and the track number.
                if (this.playlist != null) {
                    // The state and index are stored only when a playlist exists, under keys
                    // separate from the scroll position.
                    editor.putString("playerState",
                            this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved list state is kept until onResume applies it.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not jump back to the old scroll
        // position.
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        this.retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, as well as in the bundle.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);

        // The pending item goes into the bundle only when set; onCreate reads a missing one back
        // as null.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is saved only while the track info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saved under a name saying the spinner should start once the refresh action exists, which
        // is what refreshInProgress means.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Takes the share text from one of three sources in turn. A prepared service gives its
     * now-playing text, unless that is the no-track placeholder, plus the URI of a remote item.
     * Otherwise the local current item goes through buildNowPlayingText. Failing both, the action
     * bar title is used.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0) {
                if (!audioTitle.equals(this.getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, audioTitle);
                }
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += currentItem.getUri();
            }
        } else {
            // A current index of -1 means no track is selected, leaving the text empty for the
            // title fallback.
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = this.playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(audioItem);
            }
        }
        if (nowPlaying.length() == 0) {
            String title = ActionBarUtil.getTitle(this, this.themeId);
            nowPlaying = getString(R.string.listening_to, title);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return shareIntent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onActivityStarted(this);
        ActionBarUtil.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getStreamType(this);

        // Binds only once per start; the flag blocks a second bind until onStop unbinds.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.valsavan.quraan.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them, so every
        // start and stop pair registers and removes each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.valsavan.quraan.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.valsavan.quraan.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.valsavan.quraan.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.valsavan.quraan.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio43173$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.valsavan.quraan.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio43173$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio43173$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Runs before the binding completes, so on a first start this usually only disables the
        // seek bar.
        updateSeekBar();
        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports it already saved.
        if (this.playlistExpandable && !Audio43173_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }

        // Unbinds if bound or a bind was requested, then resets both flags so the next onStart
        // binds again.
        if (this.audioServiceBound || this.bindRequested) {
            this.unbindService(audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so the next updateSeekBar looks the views up again and resets the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears refreshInProgress, so a spinner pending before the stop is not shown again
        // after the next start.
        this.hideRefreshProgress();
        LifecycleTracker.onActivityStopped(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);

        // Inflate the music controls into their stub.
        ViewStub remoteStub = (ViewStub)findViewById(R.id.music_controls);
        if (remoteStub != null) {
            remoteStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps its own layout id.
            remoteStub.setInflatedId(ViewStub.NO_ID);
            View remoteView = remoteStub.inflate();
            if (remoteView != null) {
                TextView titleText = (TextView)remoteView.findViewById(R.id.track_title);
                if (titleText != null) {
                    // A color string that cannot be parsed leaves the title's default color.
                    try {
                        titleText.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            } else {
                remoteStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Both indicator boxes send their clicks to onClick, which toggles shuffle and cycles
        // repeat.
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        Analytics.init(this);

        // The theme id is resolved only once; later calls keep the first value.
        if (this.themeId == -1) {
            this.themeId = ActionBarUtil.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarUtil.setBackground(actionBar, false, themeHelper.getBackground(this, "list"));
            ActionBarUtil.applyTheme(this, actionBar, this.themeId);
        }

        ListView l = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(l);

        this.backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.audio43173_background_image);
        }

        View backgroundView = findViewById(R.id.background_frosting);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoActive = false;
        if (icicle != null) {
            this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            this.pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            // Track info counts as active while its dialog is showing or a fetch was pending; it
            // decides the load age below.
            trackInfoActive = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = icicle.getString("TrackInfoTitle");
            this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            this.trackInfoArtist = icicle.getString("TrackInfoArtist");
            this.trackInfoYear = icicle.getString("TrackInfoYear");
            this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            this.statusText = icicle.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once, before the service is bound.
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        this.pendingListScroll = false;

        // A saved playlist only sets the expandability flags here on a fresh start, and shows the
        // spinner if an expansion is still running. Without one, an expandable playlist is loaded
        // and any other is built from resources and shown at once.
        boolean haveSavedPlaylist = Audio43173_PlaylistManager.hasSavedPlaylist(this);

        if (haveSavedPlaylist) {
            if (icicle == null) {
                // On a fresh start both flags come from the resource arrays; on recreation they
                // were restored from the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio43173_track_types, R.array.Audio43173_track_files);
            }
            if (Audio43173_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio43173_track_types, R.array.Audio43173_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a playlist up to one day old unless track info is involved.
                long maxAge = (!this.showingTrackInfo && !trackInfoActive) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                // A maxAge of 0 is passed whenever track info was showing or pending.
                loadPlaylist(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                this.playlist = expander.setName("Audio43173/playlist_327503_272762_43173")
                        .setTracks(this, R.array.Audio43173_track_files,
                                R.array.Audio43173_track_titles,
                                R.array.Audio43173_track_descriptions,
                                R.array.Audio43173_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaybackOrder(this.getShuffleMode())
                        .setRepeatMode(this.getRepeatMode())
                        .setActivityClassName(this.getClass().getName())
                        .build();
                refreshList(l);
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onActivityCreated(this);
        AppInitializer.initialize(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu
            (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry uses the action as its group id and the list position as its item id;
        // onContextItemSelected adds listOffset back to get the track.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int currentTrack = info.position + this.listOffset;

        if (this.playlist != null && this.playlist.isValidIndex(currentTrack)) {
            AudioItem audioItem = this.playlist.getItem(currentTrack);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // The track info entry is added only when the row has an item, and the header then
                // shows its title.
                menu.add(TRACK_INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isWifiOnly to be true, the same test setAsRingtone
            // applies.
            if (this.ringtoneEnabled && this.isWifiOnly()) {
                menu.add(SETTING_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(SETTING_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(SETTING_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARING_TRACK, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when there is no telephony service or the phone type is anything other than
     * PHONE_TYPE_NONE. Example: a GSM phone type gives true, and PHONE_TYPE_NONE gives false.
     */
    private boolean isWifiOnly() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isWifiOnly = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isWifiOnly;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {
        // An item id of -1 carries no position and goes straight to the superclass.
        boolean result = (aItem.getItemId() != -1);
        if (result) {
            // Turns the stored list position back into a playlist index; each case rechecks its
            // feature switch, playlist or service.
            int currentTrack = aItem.getItemId() + listOffset;
            switch(aItem.getGroupId()) {
                case SETTING_RINGTONE:
                    if (this.ringtoneEnabled) {
                        setAsRingtone(currentTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case SETTING_NOTIFICATION_SOUND:
                    if (this.notificationSoundEnabled) {
                        setAsRingtone(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case SETTING_ALARM_SOUND:
                    if (this.alarmSoundEnabled) {
                        setAsRingtone(currentTrack, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case SHARING_TRACK:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;

                        // Make sure playlist has been loaded or downloaded.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    String title = ActionBarUtil.getTitle(this, this.themeId);
                                    shareText = this.getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is recorded for onPrepareDialog, which starts the fetch when the
                // progress dialog opens.
                case TRACK_INFO_GROUP:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track with autoplay. It uses the bound cache
                // service when present, and otherwise starts AudioCacheService with a DOWNLOAD
                // intent.
                case 11:
                    // Download the track and play it when done.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(currentTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio43173");
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(currentTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                                // Leaves the switch so the download intent below is not also sent.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.valsavan.quraan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.valsavan.quraan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(currentTrack);
                    Analytics.trackEvent("Audio", "Play", "Audio43173");
                    break;
                case 15:
                    playTrack(currentTrack);
                    Analytics.trackEvent("Audio", "Play", "Audio43173");
                    break;
                // Pauses only when the chosen track is the current index of the playlist the
                // service holds; any other track is ignored.
                case 16:
                    if (this.audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean activeTrack = isPlaylistPlaying && this.playlist.isCurrentIndex(currentTrack);
                        if (activeTrack) {
                            // Pause track.
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoplay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Same check as pause, but sends the stop action.
                case 17:
                    if (this.audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean activeTrack = isPlaylistPlaying && this.playlist.isCurrentIndex(currentTrack);
                        if (activeTrack) {
                            // Stop track.
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoplay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the active track, seeks to 0 and clears its cached progress. For any other
                // track it only clears the progress, which needs the cache service. The list is
                // redrawn only when something changed.
                case 18:
                    boolean listUpdated = false;
                    // Reset the track to its start.
                    if (this.audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean activeTrack = isPlaylistPlaying && this.playlist.isCurrentIndex(currentTrack);
                        if (activeTrack) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoplay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackId(currentTrack), 0);
                            }
                            listUpdated = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackId(currentTrack), 0);
                                listUpdated = true;
                            }
                        }
                    }
                    if (listUpdated) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete the cached copy of the track.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteAudio(audioItem.getUri());
                                // Leaves the switch so the delete intent below is not also sent
                                // when the cache service is bound.
                                break;
                            }
                            Intent removeIntent = new Intent("com.valsavan.quraan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.valsavan.quraan.extra.FROM_URI", audioItem.getUri());
                            startService(removeIntent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(aItem);
            }
        } else {
            result = super.onContextItemSelected(aItem);
        }
        return result;
    }

    /**
     * The static playlist slot is filled before the service starts, so the service saves this
     * instance; its PLAYLIST_SAVED reply is ignored by the receiver.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.valsavan.quraan.Audio43173.PlaylistManager.action.SAVE",
                null, this, Audio43173_PlaylistManager.class);
        saveIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME",
                "Audio43173_playlist.json");
        Audio43173_PlaylistManager.setPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * False without a bound cache service or with a null or empty URI; otherwise it checks that
     * the file at the service's path for that URI exists.
     */
    final boolean isFileCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands a new playlist to the audio service, keeping the track that is playing selected.
    final void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; a service with no playlist
        // simply takes the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                // prepareComparison runs before equals.
                Playlist.prepareComparison();
                // A service list equal to the local one skips index matching. A different list
                // that isSamePlaylist says is unrelated is left untouched, and the method returns.
                if (!audioPlaylist.equals(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: if index 3 of the service's list still holds the playing item, the
                    // new list also gets index 3. If not, the item is looked up in the new list,
                    // first as an item and then by URI, and might be found at 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever the service had a playlist, even an equal
                // one.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Stops the blinking and shows the time, but only once setCurrentTime has cached the time
     * view.
     */
    final void showCurrentTime() {
        if (this.loadingIndicator != null && this.currentTimeView != null) {
            this.loadingIndicator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    final void blinkCurrentTime() {
        if (this.loadingIndicator != null) {
            this.loadingIndicator.start();
        }
    }

    /**
     * Puts the bar and time text back to zero, finding the bar first if it is not cached.
     */
    final void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the stored preferences, not the playlist's own modes.
     */
    final void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Static entry points for the helper classes, each handing the job to the member that does it.

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static void setCurrentTime(Audio43173 activity, String timeString) {
        activity.setCurrentTime(timeString);
    }

    /**
     * Same effect as setCurrentTime(Audio43173, String).
     */
    static void updateCurrentTime(Audio43173 activity, String timeString) {
        activity.setCurrentTime(timeString);
    }

    /**
     * The connection hands this to the service as its autoplay setting.
     */
    static boolean getListPosition() {
        return mayPlayOnStartup;
    }

    /**
     * Nothing static is kept about the playback state.
     */
    static void refreshPlaybackState() {
    }

    static void onPlaybackPaused(Audio43173 activity) {
        activity.blinkCurrentTime();
    }

    /**
     * Also starts track 0 when pendingListScroll is set, as refreshList describes.
     */
    static void applyPendingListScroll(Audio43173 activity) {
        activity.refreshList(activity.getListView());
    }

    static void clearPendingListScroll(Audio43173 activity) {
        // Clears the flag without refreshing, so refreshList will not start track 0.
        activity.pendingListScroll = false;
    }

    /**
     * Brings the seek bar, times and buttons up to date once the service is available.
     */
    static void onServiceReady(Audio43173 activity) {
        activity.updateSeekBar();
    }

    /**
     * Later cache actions fall back to starting AudioCacheService by intent, or do nothing for
     * cancel and progress reset.
     */
    static void onCacheServiceLost(Audio43173 activity) {
        activity.audioCacheService = null;
    }

    static void clearTrackInfo(Audio43173 activity) {
        activity.pendingTrackInfoItem = null;
    }

    static void clearTrackInfoState(Audio43173 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Only drops the reference; the task itself is not cancelled here.
     */
    static void stopTrackInfoTask(Audio43173 activity) {
        activity.trackInfoTask = null;
    }

    static void prepareTrackInfo(Audio43173 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * A new info dialog opens at the top.
     */
    static void updateTrackInfoFields(Audio43173 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * True when the service holds this screen's playlist and its current item has this uri.
     */
    static boolean isItemInUse(Audio43173 activity, String url) {
        // url must not be null when an item is found, because equals is called on it.
        AudioItem item = activity.isPlaylistPlaying() ? activity.audioService.getCurrentItem() : null;
        return item != null && url.equals(item.getUri());
    }
}
