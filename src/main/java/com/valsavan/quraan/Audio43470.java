/*
 * Shows one bundled audio playlist as a list with media controls, and drives an audio service, a
 * cache service and a playlist manager service through direct calls and intents. onCreate builds
 * the controls and either asks the manager to load a saved playlist, when the track resources are
 * expandable, or builds the playlist from resources at once. Receivers registered in onStart feed
 * loaded or expanded lists back, and playback broadcasts update the buttons, seek bar and title.
 * Shuffle and repeat modes live in shared preferences and are copied into both the local and the
 * service playlist.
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio43470 extends SherlockListActivity implements View.OnClickListener {
	static boolean mayPlayOnStartup = true;
	/**
	 * Static and shared by every instance. Here it only supplies the action bar background in
	 * onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Keys for the instance-state Bundle. Every key written in onSaveInstanceState is read back in
	 * onCreate, except LIST_STATE_KEY, which onRestoreInstanceState reads.
	 */
	private static final String LIST_STATE_KEY = "listState";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATUS_TEXT = "StatusText";	
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age passed when
	 * loading a saved playlist on a normal start or on restart.
	 */
	private final static long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_ISEXPANDABLE = "PlaylistIsExpandable";
	/** Receives status updates from playlist manager service */
	private Audio43470$PlaylistManagerReceiver playlistReceiver;
	/** Receives status updates from audio service */
	private Audio43470$AudioServiceReceiver playbackReceiver;
	/**
	 * Like the other two receivers, it is created and registered in onStart, and unregistered and
	 * cleared in onStop.
	 */
	private Audio43470$SetRingtoneReceiver ringtoneReceiver;
	/** Background task cancelled when the activity stops */
	private AsyncTask<?, ?, ?> backgroundTask;
	/** Which theme is selected */
	int themeIndex = -1;
	/** Which player to use, based on user preferences */
	private StreamType playerType = StreamType.STREAM;
	/** Current playlist */
	Playlist playlist;
	/** Pending operation on the list */
	AsyncTask<?, ?, ?> pendingOperation;
	/** The offset of the first track shown in the list */
	private int pageOffset;
	/** Reused toast message */
	private Toast toast = null;	
			
	/** Is the service bound to this activity? */
	boolean isBound = false;
	/**
	 * Set whenever bindService is called and cleared only in onStop. It stops onStart from binding
	 * twice while a connection is still pending, and it lets onStop unbind a bind that has not
	 * connected yet.
	 */
	private boolean bindRequested = false;
	/** View of track info details */
	private View trackInfoView;
	/** Show the ringtone context menu item? */ 
	private boolean ringtoneMenuEnabled = true;
	/** Show the notification context menu item? */
	private boolean notificationMenuEnabled = true;
	/**
	 * These two flags, like the ringtone and notification flags, control both whether the context
	 * menu entry is added and whether choosing it does anything.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/** Share option is enabled? */
	private boolean shareOptionEnabled = true;
	
	boolean autoPlay = false;
	
	/** Is the info dialog visible? */
	boolean showingTrackInfo;
	/** Extended metadata for track info dialog */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/** Scroll position of the track info dialog */
	int trackInfoScrollY;
	/** Reference to audio service */
	AudioService audioService;
	/** Reference to audio cache service */
	AudioCacheService cacheService;	
	/** Handler for posting track info results */
	private final Handler handler = new Handler();
	/** Current status of playback */
	String statusText;
	/** Seek bar in media controls */
	SeekBar seekBar;
	/** Reusable control in media controls for updating current track position */
	TextView currentTimeView;
	/** Reusable control in media controls for updating total track time */
	private TextView totalTimeView;
	/** Reusable control in media controls for updating track name */
	private TextView trackTitleView;
	/** Reusable background image */
	private ImageView backgroundImage;
	/**
	 * True when the track resources can be expanded into a playlist by the manager service. onStop
	 * saves only such lists, and onRestart reloads only such lists. The value is kept across
	 * recreation in the instance state.
	 */
	private boolean playlistExpandable;
	boolean offlineMode;
	/** Retaining config for configuration change? */
	private boolean retainingConfig;
	/** Saved list view state */
	private Parcelable listState;
	/** Display rotation */
	private int displayRotation = -1;
	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons. Once updatePlayPauseButtons has
	 * run, one button of the pair is visible and the other is gone.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/** Currently running task to get track info */
	DownloadTask infoTask;
	/** AudioItem for describing current track info */
	AudioItem pendingInfoItem;
	/** Refresh menu item */
	private MenuItem refreshMenuItem;
	/** Refresh progress should be started when action bar item is ready */
	private boolean refreshPending;
	/** Show the refresh action? */
	private boolean needRefreshAction;
	/** Start playback once the playlist is shown in the list? */
	boolean pendingListSync;
	
	/**
	 * Reload list adapter.
	 * 
	 * @param listView The list view
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter over the current playlist. Later calls hand the
			// new playlist to the existing PlaylistAdapter, so the adapter object stays the same
			// for the casts made elsewhere in this class.
			if (getListAdapter() == null) {
				// List adapter is not currently set; set it now
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio43470));
			} else {
				// Notify adapter of change
				PlaylistAdapter listAdapter = 
					(PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			// Restore scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			// Restores the scroll position that savePositionState stored on the last pause. If
			// nothing was stored, both values default to 0, the top of the list.
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
						
				getListView().setSelectionFromTop(index, top);
			}
			
			// Consumed once. If a sync is pending and the service is preparing, or is paused on a
			// different list, playback starts from track 0. The flag is cleared in every case so
			// later list refreshes don't restart playback.
			if (pendingListSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = 
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingListSync = false;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean isSelected = false;
		// Context menu items carry the adapter position as their item id and the action as their
		// group id. An id of -1 means no list row, so the event goes to the superclass.
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			// This is being handled manually instead of automatically because the 
			// offset of pages must be added to the adapter's position			
			int position = listPosition + pageOffset;
			// The group id selects the action. onCreateContextMenu adds groups 1, 2, 3, 4 and 6.
			switch (item.getGroupId()) {
			case 15: // Play now
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio43470");
				break;
			case 14: // Play
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio43470");
				break;
			case 11: // Play after downloading
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. The bound cache service is
					// used when present; otherwise the cache service is started with the URI and
					// an AUTOPLAY extra. The third downloadAudio argument is true here and false
					// in the plain Download case, matching that extra.
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(
								audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
								"com.valsavan.quraan.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), 
								AudioCacheService.class);
							intent.putExtra(
								"com.valsavan.quraan.extra.FROM_URI", 
								audioItem.getUri());
							intent.putExtra(
								"com.valsavan.quraan.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio43470");
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					// Acts only when the service plays this same playlist and the chosen row is
					// its current track. For any other row, Stop does nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoplay(false);
						startService(new Intent(
							audioService.getStopAction(), 
							null, this, audioService.getClass()));
					}
				}
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					// Same guard as Stop: only the current track of the list the service is
					// playing can be paused from here.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoplay(false);
						startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));						
					}
				}
				break;
			case 19: // Delete
				if (playlist != null) {
					AudioItem audioItem = 
						playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.getUri());
						} else {	
							Intent intent = new Intent(
								"com.valsavan.quraan.AudioCache.action.DELETE", 
								null, getApplicationContext(), 
								AudioCacheService.class);
							intent.putExtra(
								"com.valsavan.quraan.extra.FROM_URI", 
								audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = 
							playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;
			case 18: // Reset to not downloaded
				if (audioService != null && playlist != null) {
					// For the current track of the playing list, the service also seeks to 0
					// before the cache progress for that track id is cleared. For any other track,
					// only the progress is reset. Both paths redraw the list so the row shows the
					// change.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
								playlist.getTrackId(position), 0);
						}
						BaseAdapter listAdapter = 
							(BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else if (cacheService != null) {
						cacheService.setProgress(
							playlist.getTrackId(position), 0);
						BaseAdapter listAdapter = 
							(BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}	
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(
								audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
								"com.valsavan.quraan.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), 
								AudioCacheService.class);
							intent.putExtra(
								"com.valsavan.quraan.extra.FROM_URI", 
								audioItem.getUri());
							intent.putExtra(
								"com.valsavan.quraan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 4: // Share
				// The share intent is only started when an item was found. A missing playlist or
				// item shows a long toast instead.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = 
							playlist.getItem(position);
						if (audioItem != null) {
							String description = 
								describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(
									R.string.listening_to, 
									ActionBarUtil.getTitle(this, 
										themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, 
								getString(R.string.error_could_not_get_selected_item), 
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 3: // Set as alarm sound
				if (alarmMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2: // Set as notification sound
				if (notificationMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1: // Set as ringtone
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 6: // Get track information
				if (playlist != null) {
					AudioItem audioItem = 
						playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Kept in a field because onPrepareDialog for dialog 3, not this method,
						// starts the info task for the item. It is also saved in the instance
						// state so a recreated activity can resume the lookup.
						pendingInfoItem = audioItem;
						showDialog(3);							
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			isSelected = true;
		} else {
			isSelected = super.onContextItemSelected(item);
		}
		return isSelected;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, 
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position is relative to the adapter. pageOffset turns it into a playlist index for
		// the validity check, but the raw adapter position is stored as the item id, and
		// onContextItemSelected adds pageOffset again.
		int position = info.position + pageOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only with telephony. hasTelephony treats a missing
			// TelephonyManager as having telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog ids: 3 is the progress dialog while track info loads, 2 is the track info result
		// and 0 is the about dialog. Android creates a managed dialog once here, and
		// onPrepareDialog fills in its content before each showing.
		switch(id) {
		case 3:
			// Get track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new InfoDialogCancelListener(this));
			dialog = progressDialog;
			break;
		case 2:
			// Show track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views after creation.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).  
			    setTitle(R.string.track_info_dialog_title).  
			    setView(trackInfoView).  
			    setPositiveButton(android.R.string.ok, new InfoOkListener(this)).
			    setOnCancelListener(new InfoCancelListener(this)).
			    create();
			break;
		case 0:
			// Build custom about dialog
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 3:
			// Preparing dialog 3 starts a fresh fetch each time it is shown. Live streams use
			// TrackInfoTask with an InfoTaskCallback. Other items use a metadata task reading
			// either a bundled asset or the URL, and both report to an InfoResultListener.
			// infoTask keeps the running task so onDestroy can cancel it.
			if (pendingInfoItem != null) {
				// Start task to download track information
				AudioItem curItem = pendingInfoItem;
				if (curItem.getType().isLiveStream()) {
					InfoTaskCallback infoCallback =
						new InfoTaskCallback(this, curItem);
					TrackInfoTask trackInfoTask = 
						new TrackInfoTask(infoCallback);
					infoTask = trackInfoTask;
					trackInfoTask.execute(curItem.getUri());
				} else {
					InfoResultListener callback = 
						new InfoResultListener(this, 
							curItem);
					if (curItem.isAsset()) {
						// Audio bundled in the assets
						TrackMetadataTask audioInfoTask = 
							new TrackMetadataTask(callback);
						infoTask = audioInfoTask;
						try {
							String fileName = 
								curItem.getUri();
							// Asset path: a non-empty playlist folder is prefixed. For example,
							// folder "a" and URI "b.mp3" open "a/b.mp3". Without a playlist, a
							// fixed folder name is used instead.
							String folder = playlist != null
								? playlist.getFolder() : "Audio43470/playlist_327503_272762_43470";
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							audioInfoTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							// If the asset cannot be opened, the task and pending item are
							// cleared. The error runnable is posted to the handler, so it runs
							// after this prepare callback has returned.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new InfoErrorRunnable(this, curItem));
							}
						}
					} else {
						// URL
						UrlTrackInfoTask urlInfoTask = 
							new UrlTrackInfoTask(callback);
						infoTask = urlInfoTask;
						urlInfoTask.execute(curItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, the error runnable is posted as well, and the failure
					// is logged to analytics.
					handler.post(new NoItemRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}			
			break;
		case 2:
			// Show track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = 
					trackInfoView.findViewById(R.id.artist_heading);
				View artistView = 
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = 
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null ||
						trackInfoArtist.length() == 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeadingView = 
					trackInfoView.findViewById(R.id.album_heading);
				View albumView = 
					trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = 
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null ||
						trackInfoAlbum.length() == 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeadingView = 
					trackInfoView.findViewById(R.id.year_heading);
				View yearView = 
					trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = 
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null ||
						trackInfoYear.length() == 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeadingView = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View descriptionView = 
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView descriptionTextView = 
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null ||
						trackInfoShoutcast.length() == 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoShoutcast);
						descriptionTextView.setVisibility(View.VISIBLE);
					}
				}
				// The description block reuses the three view variables from the shoutcast block
				// for its own views.
				descriptionHeadingView = 
					trackInfoView.findViewById(R.id.description_heading);
				descriptionView = 
					trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = 
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null ||
						trackInfoDescription.length() == 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out,
							// when the scroll view knows its content height.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
			}
			break;		
		case 0:
			AboutDialogs.updateAnalyticsNotice(dialog);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection - events can be consumed here, otherwise use 
		// super's implementation
		boolean success = false;
		int itemId = item.getItemId();
		// success marks items consumed here. Anything else is offered to ActionBarUtil and then to
		// the superclass. The shuffle items leave success false, so after changing the mode they
		// are still passed on. The repeat items count as consumed only when a playlist exists.
		switch (itemId) {
		case R.id.stop:
			success = true;
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(), 
					null, this, audioService.getClass()));				
			}
			break;
		case R.id.refresh:
			success = true;
			// The scroll position is saved before expanding, so updateList can restore it when the
			// refreshed list arrives.
			savePositionState();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio43470");
			Analytics.logEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			success = true;
			startActivity(createShareIntent());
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
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.goto_current_track:
			success = true;
			Toast.makeText(this, 
				getString(R.string.no_current_track),
				Toast.LENGTH_LONG).show();
			break;
		}
		return success || ActionBarUtil.handleOptionsItem(this, item) ||
			super.onOptionsItemSelected(item);
	}  	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes in the submenus
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Ticks the submenu item that matches the stored mode. Any playback order other
				// than SEQUENTIAL ticks shuffle on.
				MenuItem checkedItem = subMenu.findItem(
					getPlaylistMode() == PlaybackOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				// Maps the stored repeat mode to its submenu item. An unexpected value falls back
				// to ticking the off item.
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	    	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, 
		Intent data) {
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
			// Play hands this activity's playlist to the service before starting it, so play takes
			// over the service even when it was playing another list. Playback starts at the
			// playlist's current index, or at 0 without a playlist.
			if (id == R.id.play) {
				// Handle controls clicks
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", 
						playlist != null ? 
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio43470");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next are sent to it as rewind and
				// skip actions. Otherwise only the local playlist's current index moves, and the
				// list is redrawn to show the new selection.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), 
						null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = 
							(BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), 
						null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter listAdapter = 
							(BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL counts
				// as on, so the next click turns shuffle off.
				PlaybackOrder playlistMode = getPlaylistMode();
				if (playlistMode == PlaybackOrder.SEQUENTIAL) {
					playlistMode = PlaybackOrder.SHUFFLE;
					setPlaylistMode(playlistMode,
						getString(R.string.audio_shuffle_is_on)); 
				} else {
					setPlaylistMode(
						PlaybackOrder.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));					
				}	
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// showing a toast for each new mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, 
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}				
			}
		}
	}
	
	/**
	 * Save the list scroll position and the playlist's player state and
	 * current track.
	 */
	private void savePositionState() {
		// Save current scroll state
		int index = getListView().getFirstVisiblePosition();
		// Pixel offset of the first visible row's top edge, or 0 when there are no rows.
		// updateList passes it with the index to setSelectionFromTop to restore the same scroll
		// position.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();		
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Save the current scroll position the next time the
				// activity is restarted
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Save current state
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause or the
				// refresh goes on.
				editor.commit();
			}
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE reports no telephony. A missing TelephonyManager counts as present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}

	/**
	 * Is the audio service playing this activity's playlist?
	 */
	final boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is missing. Sameness is decided by
		// Playlist.isSamePlaylist, not by object identity.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Has the audio at the given location been stored in the cache?
	 */
	boolean isCached(String location) {
		// Checks whether the file path that the cache service maps the location to exists. Returns
		// false without a cache service, or for a null or empty location.
		return cacheService != null && location != null && location.length() > 0 &&
			new File(cacheService.getFilePath(location)).exists();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
	    // The media controls are inflated from a stub, and the stub is hidden if inflation gives
	    // nothing. The button listeners are then wired by id, and each lookup simply skips a
	    // button that is absent.
	    ViewStub viewStub = 
			(ViewStub)findViewById(R.id.music_controls);
	    if (viewStub != null) {		    
		    viewStub.setLayoutResource(R.layout.music_controls);
		    // NO_ID lets the inflated controls keep the ids from their own layout.
		    viewStub.setInflatedId(View.NO_ID);
		    View mediaControls = viewStub.inflate();		    
		    if (mediaControls == null) {
		    	viewStub.setVisibility(View.GONE);
		    } else {
		        TextView trackTitleTextView = 
		        	(TextView)mediaControls.findViewById(R.id.track_title);
		        if (trackTitleTextView != null) {
		        	try {
		        		// parseColor throws IllegalArgumentException for a malformed colour
		        		// string. In that case the title keeps its default colour.
		        		trackTitleTextView.setTextColor(Color.parseColor("#bebebe"));
		        	} catch (IllegalArgumentException e) {
		        	}
		        }
	    	}
	    }

	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
	    }
	    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
	    imageButton = (ImageButton)findViewById(R.id.next);
	    if (imageButton != null) {
	    	imageButton.setOnClickListener(this);
	    }
	    View imageBox = findViewById(R.id.indicator_shuffle_box);
	    if (imageBox != null) {
	    	imageBox.setOnClickListener(this);
	    }
	    imageBox = findViewById(R.id.indicator_repeat_box);
	    if (imageBox != null) {
	    	imageBox.setOnClickListener(this);
	    }	    	    

        Analytics.init(this);

		// themeIndex starts at -1, so the theme id is read only once per instance.
		if (themeIndex == -1) {
			themeIndex = ActionBarUtil.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarUtil.setBackground(actionBar, false, themeHelper.getBackground(this, "list"));
			ActionBarUtil.applyTheme(this, actionBar, themeIndex);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, 
	    		getResources(), R.drawable.audio43470_background_image);
		}
		
		View overlay = findViewById(R.id.background_frosting);
		if (overlay != null) {
    		// An ARGB colour: alpha 0x7F, roughly half opaque, over the grey 0x333333. The
    		// background image shows through dimmed.
    		overlay.setBackgroundColor(0x7F333333);
		}
		
		boolean restoringTrackInfo = false;
		// Restores the dialog content and flags saved by onSaveInstanceState. restoringTrackInfo
		// records whether a track info dialog was open or still loading.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo || pendingInfoItem != null;
			trackInfoTitle = 
				savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = 
				savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = 
				savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = 
				savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = 
				savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = 
				savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = 
				savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = 
				savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = 
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY);
			needRefreshAction =
				savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable =
				savedInstanceState.getBoolean(PLAYLIST_ISEXPANDABLE);
		}
				
		pendingListSync = false;
		// If the manager is already loading or expanding, no new request is made, and the playlist
		// receiver handles that request's result. Expandability is computed here only on a cold
		// start, because on recreation it came from the Bundle. The spinner resumes if an
		// expansion is running.
		if (Audio43470_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio43470_track_types, R.array.Audio43470_track_files);
			}
			if (Audio43470_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio43470_track_types, R.array.Audio43470_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a cached playlist of any age while track info is restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
					MAX_PLAYLIST_AGE_MILLISECS : 0L);
			} else {
				// Build the playlist from the bundled track resources
				playlist = new PlaylistExpander(this).setName("Audio43470/playlist_327503_272762_43470").setTracks(this, 
					R.array.Audio43470_track_files, R.array.Audio43470_track_titles, 
					R.array.Audio43470_track_descriptions, R.array.Audio43470_track_types).
					setSource(PlaylistSource.AUTOMATIC).setPlaybackOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).
					setActivityClassName(getClass().getName()).build();

				// No manager request is made on this path, so the list is filled straight away.
				updateList(listView);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LifecycleTracker.onActivityCreated(this);
	    AppInitializer.initialize(this);		
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Inflate the default menu
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = 
				menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = 
					(ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it describes whatever
					// was playing at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}

		ActionBarUtil.addMenuItems(menuInflater, menu);

		// refreshMenuItem exists only while the refresh action is shown. A spinner requested
		// before the menu existed (refreshPending) starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);	
	}
		
	@Override
	protected void onDestroy() {
		LifecycleTracker.onActivityDestroyed(this);
		super.onDestroy();

		// Cancels a running info fetch with interruption. The references to the service, the
		// pending item and the background drawables are dropped with the destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}	
		pendingInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
	    	backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Handle manual click, taking into account paging
		int trackPosition = position + pageOffset;
		if (trackPosition >= 0) {
			playTrack(trackPosition);
			Analytics.trackEvent("Audio", "Play", "Audio43470");
		}
		super.onListItemClick(l, v, position, id);
	}
	
    @Override
    protected void onPause() {
    	LifecycleTracker.onActivityPaused(this);
        super.onPause();
        // Save state   
        savePositionState();
    	// Reset here. onRetainNonConfigurationInstance sets it again when Android recreates the
    	// activity for a configuration change.
    	retainingConfig = false;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the instance as being kept across a configuration change. onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only expandable lists are refreshed on restart. An EXPANDED status runs the expansion
    	// again, and SAVED reloads with the one-day age limit. Any other status leaves the current
    	// list in place.
    	if (playlistExpandable) {
    		LifecycleTracker.onActivityRestarted();
    		PlaylistStatus status = Audio43470_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	// Load playlist
	        	loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
	        }
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Held until onResume, when the list view applies it and the field is cleared.
    	listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }    
	
	@Override
	protected void onResume() {
		super.onResume();
	    if (listState != null) {
	    	// Restore the list view to the original position caused by rotation
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
	    }
	    LifecycleTracker.onActivityResumed(this);
	}
	    	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Save the list view state
    	listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);
        if (pendingInfoItem != null) {
        	outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The open info dialog's scroll offset is captured only while the dialog is shown.
        // Otherwise no scroll key is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
        	ScrollView scrollView = 
        		(ScrollView)trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_ISEXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);        
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	    LifecycleTracker.onActivityStarted(this);
		ActionBarUtil.updateActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getStreamType(this);
		
		// Binds with an intent carrying the service's START action. onStop unbinds when either
		// isBound or bindRequested is set, so a bind still pending at stop is released too.
		if (!isBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.valsavan.quraan.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so one start/stop pair registers each receiver once.
		if (playbackReceiver == null) {
			// Audio service playback state has changed
		    IntentFilter intentFilter = 
		    	new IntentFilter("com.valsavan.quraan.broadcast.STATE_CHANGED");
		    intentFilter.addAction("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    intentFilter.addAction("com.valsavan.quraan.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("com.valsavan.quraan.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("com.valsavan.quraan.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playbackReceiver = new Audio43470$AudioServiceReceiver(this);
		    if (playbackReceiver != null) {
		        registerReceiver(playbackReceiver, intentFilter);
		    }
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = 
		    	new IntentFilter("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("com.valsavan.quraan.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new Audio43470$SetRingtoneReceiver(this);
		    if (ringtoneReceiver != null) {
		        registerReceiver(ringtoneReceiver, intentFilter);
		    }
		}

		if (playlistReceiver == null) {
			// Playlist manager status updates
		    IntentFilter intentFilter = 
		    	new IntentFilter("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new Audio43470$PlaylistManagerReceiver(this);
		    if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, intentFilter);
		    }
		}

		// Runs right after the bind request. Until the service connects, audioService may be null,
		// and the seek bar is then disabled.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves only expandable lists, and only when the manager is not already saving or
		// expanding, so two requests for the same file do not overlap.
		if (playlistExpandable && !Audio43470_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		// Unbind when bound or still binding, and clear both flags so the next onStart binds again.
		if (isBound || bindRequested) {
			unbindService(playbackConnection);
			isBound = false;
			bindRequested = false;
		}
		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing trackTitleView also makes updateSeekBar fetch the title from the service on the
		// next start, because it does so only while that view is unset. playTrack clears it for
		// the same reason.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	    LifecycleTracker.onActivityStopped(this);
	    Analytics.endSession(this);
	}
    
    @Override
	protected void onUserLeaveHint() {
	}
    
	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set first, so the selection moves even when no service is
			// connected.
			playlist.setCurrentIndex(position);
		}
		// Needs the list adapter to be set. The same position is used as the adapter position and
		// as the TRACK_INDEX extra.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), 
				null, this, audioService.getClass());
			intent.putExtra("com.valsavan.quraan.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is also used to bind, and
			// bindRequested lets onStop unbind it. When already bound, the seek bar is refreshed
			// at once.
			if (!isBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			// Try to retrieve the control if it hasn't been yet
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	
	private String getRingtoneTypeName(int type) {
		String ringtoneType;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by the context menu are accepted. Any
			// other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}
	
	private void setRingtone(int position, int type) {
		// Needs mounted external storage, then checks in order that a playlist exists, the index
		// is valid, the item is not a live stream, and telephony is present for the ringtone type.
		// Only then is SetRingtoneService started with the item, the playlist folder and the type.
		// Each failed check shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item =
						playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtone settings are disabled if no telephony supported; provide error message
						Toast.makeText(this, 
							getString(R.string.unable_to_set_ringtone_on_wifi), 
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valsavan.quraan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.valsavan.quraan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
						getString(R.string.error_could_not_get_selected_item), 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
					getString(R.string.error_no_playlist), 
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set current text status.
	 * 
	 * @param trackTitle The current track title 
	 */
	final void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing. This keeps it available for
		// onSaveInstanceState and for the receivers' comparisons against no_track.
		statusText = trackTitle;
		if (trackTitleView == null) {
			// Try to retrieve the control if it hasn't been yet
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}	

	/**
	 * Ask the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeInMilliseconds Maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// The result of this request is handled by the playlist receiver's LOADED and NOT_LOADED
		// branches.
		Intent intent = 
			new Intent("com.valsavan.quraan.Audio43470.PlaylistManager.action.LOAD", null, 
			this, Audio43470_PlaylistManager.class);
		intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43470_playlist.json");
		intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	final void expandPlaylist() {
		Intent intent = 
			new Intent("com.valsavan.quraan.Audio43470.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio43470_PlaylistManager.class);
		// A named playlist is built here without any tracks set. It is published through the
		// manager's static current-playlist slot before the request. The request carries the
		// resource ids of the track arrays, the save file name and a flag to save after expanding.
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist playlist = expander.setName("Audio43470/playlist_327503_272762_43470").
				setSource(PlaylistSource.AUTOMATIC).
				setPlaybackOrder(getPlaylistMode()).
				setRepeatMode(getRepeatMode()).
				setActivityClassName(getClass().getName()).
				build();
		if (playlist != null) {
			Audio43470_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43470_track_files);
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43470_track_titles);
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43470_track_descriptions);
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43470_track_types);
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", "Audio43470_playlist.json");
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status.
			showRefreshProgress();
		} else {
			// If the expander yields no playlist, a toast is shown and the existing list is
			// redrawn instead.
			Toast.makeText(this, getString(R.string.unable_to_expand_playlist), 
				Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * Get the repeat mode, from the preferences if stored there, otherwise
	 * from the playlist or the audio service.
	 * 
	 * @return The persisted repeat state
	 */
	final RepeatMode getRepeatMode() {
		// Preferences hold the mode under REPEAT_MODE with OFF as the default, so whenever the
		// preferences object exists the result comes from it. valueOf throws for a stored name
		// that is not a RepeatMode.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.valsavan.quraan.AudioActivity", 
			MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = 
				RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {					
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;		
	}		
	
	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder playlistMode = null;
		// Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		SharedPreferences prefs = getSharedPreferences(
			"com.valsavan.quraan.AudioActivity", 
			MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = 
				PlaybackOrder.valueOf(
					prefs.getString("PLAYLIST_MODE", 
						PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaybackOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaybackOrder();
			} else {					
				playlistMode = PlaybackOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}		
	
	private void setPlaylistMode(PlaybackOrder playlistMode, 
		String statusMessage) {
		// The local playlist is reshuffled on every switch to shuffle. The service's playlist is
		// reshuffled only when there is no local playlist or when hasSameOrder reports that its
		// order differs from the local one.
		if (playlist != null) {
			playlist.setPlaybackOrder(playlistMode);
			if (playlistMode == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist(); 
		}		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaybackOrder(playlistMode);
			if (playlistMode == PlaybackOrder.SHUFFLE &&
				(playlist == null ||
				!audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		// The mode is persisted, so getPlaylistMode returns it from now on.
		SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}					
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Refresh the shuffle indicator to reflect the specified setting.
	 * 
	 * @param playlistMode The playlist mode to show
	 */
	void updateShuffleIndicator(PlaybackOrder playlistMode) {
		ImageView imageView = 
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Refresh the repeat indicator to reflect the specified setting.
	 * 
	 * @param repeatMode The repeat mode to show
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Any mode without its own icon shows repeat off.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, 
		String statusMessage) {
		// Repeat is set on the service itself, whereas setPlaylistMode changes the service's
		// playlist. The mode is then applied to the local playlist, the indicator and the
		// preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}				
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}	
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.valsavan.quraan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}					
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}		
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick mode changes replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// A playing request counts only when the service plays this list. Playback of another list
		// therefore shows the play button here.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);					
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Update the seek bar, enabling it if this playlist is being played. 
	 */
	final void updateSeekBar() {
		// Looked up again on every call, which refreshes the field after onStop cleared it.
		seekBar = 
			(SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Values are read from the service only once it is prepared. A position or
				// duration of -1 is shown as 0:00.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = 
						audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
		
					if (audioService.isPlaying()) { 
						// While playing, progressUpdater is posted on the seek bar's queue to run
						// one second later.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new change listener is installed on every update where this list is playing.
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled while no service is connected or another list is playing.
				seekBar.setEnabled(false);
			}
		}		
	}
	
	/**
	 * Set the current track's time text.
	 * 
	 * @param currentTimeText Current playback time text (e.g., 1:23 for 1 minute
	 * and 23 seconds)
	 */
	void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			// Try to retrieve the control if it hasn't been yet
			currentTimeView = 
				(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Hand the loaded playlist to the audio service, keeping the service's
	 * current track and player state when it plays the same list.
	 * 
	 * @param newPlaylist The loaded playlist
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to the playlist field first, so the equals check compares
		// the service's list with newPlaylist itself. Otherwise newPlaylist is handed over only if
		// isSamePlaylist says it is the same list. The index comes from the old list if its item
		// matches the service's current item; else it is found by item, then by URI. For example,
		// an item moved from index 4 to 7 yields 7, and -1 keeps the new list's own index.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareComparison();
				// Compares with the activity's playlist field. When it is the same object, the
				// service's current position is left as it is.
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find where the service left off in the new list
					int newPosition = oldPlaylist.getCurrentIndex();
					if (newPosition == -1 ||
							!AudioItem.isSame(oldPlaylist.getItem(newPosition),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newPosition = newPlaylist.indexOf(currentItem);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The player state is copied whenever the service had a list, including when that
				// list is the activity's own playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// When the service had no list, the new one is handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Describe a track as "listening to" text.
	 * 
	 * @return Now playing text
	 */
	private String describeTrack(AudioItem audioItem) {
		// A title with metadata becomes "title (album, artist, year)" without the missing parts;
		// for example, title T, artist A and year 2001 give "T (A, 2001)". A title alone stays as
		// is. Remote items append a space and the URI. Without a title the URI is used, and the
		// result is always passed through the listening_to format.
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = 
					album != null && album.length() > 0;
				boolean hasArtist = 
					artist != null && artist.length() > 0;
				boolean hasYear =
					year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Metadata exists; construct music line
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}						
					} else {
						if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			} else {
				title = audioItem.getUri();
				if (title != null && title.length() > 0) {
					nowPlaying = audioItem.getUri();
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying); 					
		return nowPlaying;
	}
	
	/**
	 * Create a share intent to share the current audio.
	 * 
	 * @return Share intent with current audio information
	 */
	private Intent createShareIntent() {
		String description = "";
		// A prepared service takes priority: its now-playing text, unless it is no_track, plus the
		// URI for a remote item. Otherwise the playlist's current track is described. An empty
		// description falls back to the action bar title.
		if (audioService != null &&
			audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, title); 
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += audioItem.getUri();
			}
		} else if (playlist != null && 
				playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			description = describeTrack(audioItem);			
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to, 
				ActionBarUtil.getTitle(this, themeIndex));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		return shareIntent;
	}
	
	private void showRefreshProgress() {
		// Without the menu item yet, refreshPending remembers the request, and onCreateOptionsMenu
		// starts the spinner when the item appears. The flag is saved across recreation.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also clears a pending request, so a menu created later will not start a spinner.
		refreshPending = false;
	}
	
	final void savePlaylist() {
		Intent intent = 
			new Intent("com.valsavan.quraan.Audio43470.PlaylistManager.action.SAVE", null, this, Audio43470_PlaylistManager.class);
		intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", 
			"Audio43470_playlist.json");
		// The list travels through the manager's static current-playlist slot rather than the
		// intent, so it is set before the save request is started.
		Audio43470_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
		
	/** Manages connection to playback service */
	private ServiceConnection playbackConnection =
		new PlaybackConnection(this);

	/** Manages connection to playback cache service */
	private ServiceConnection cacheConnection =
		new CacheConnection(this);
	
	/** Loading indicator */
	LoadingIndicator loadingIndicator =
		new LoadingIndicator(new LoadingCallback(this));

	/** Runs at timed intervals to update progress bar. */
	Runnable progressUpdater = new ProgressRunnable(this);
}
