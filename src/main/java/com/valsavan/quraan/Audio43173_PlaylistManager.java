package com.valsavan.quraan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE for Audio43173, one request at a time on the worker thread. The
 * status is kept as a string in private shared preferences and every outcome is broadcast. CANCEL
 * is taken in onStartCommand on the main thread, so it reaches the running job rather than
 * queueing behind it.
 */
public class Audio43173_PlaylistManager
	extends IntentService
{
	/**
	 * Static so the playlist outlives this service instance. EXPAND and SAVE work on it, so a LOAD
	 * or setPlaylist comes first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile: onStartCommand writes these on the main thread and onHandleIntent reads them on
	 * the worker thread. CANCEL sets the flag for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio43173_PlaylistManager()
		{
		super("Audio43173_PlaylistManager");
		}

	static Playlist getPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Gives the playlist only for a file that loads and is young enough; otherwise null with
	 * status NOT_FOUND, STALE or ERROR_LOADING (a file that holds no playlist). A cancelled load
	 * gives null and keeps the caller's status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
		{
		Playlist pls = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null)
			{
			try
				{
				// Read before loading, so the load time does not add to the file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, playlistFilename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
					{
					long fileAgeMillis = now - fileStore.savedTimeMillis;
					// A maxAgeMillis of zero or less accepts any age. A negative age (a save
					// time ahead of now) is stale, as is a file older than maxAgeMillis.
					if (maxAgeMillis <= 0
						|| (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
							{
							pls = fileStore.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							}
					else
							{
							setStatus(PlaylistStatus.STALE);
							}
					}
				else if (fileStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			catch (FileNotFoundException xNotFound)
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException xIO)
				{
				xIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return pls;
		}

	/**
	 * Lets the screen read the progress without binding. UNKNOWN when nothing is stored; valueOf
	 * throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.valsavan.quraan.Audio43173.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			{
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}

	static void setPlaylist(Playlist pls)
		{
		currentPlaylist = pls;
		}

	/**
	 * A null playlist, a null or empty filename or an IOException ends in ERROR_SAVING and an error
	 * broadcast; only success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if (playlist != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);
			if (fileStore == null)
				return;
			try
				{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Success does not reach the error reporting below.
				return;
				}
			catch (IOException xIO)
				{
				xIO.printStackTrace();
				}
			}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		// commit, not apply: the status is stored before any broadcast that follows.
		SharedPreferences sharedPrefs = getSharedPreferences("com.valsavan.quraan.Audio43173.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
				{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
				}
			}
		}

	/**
	 * STATUS is taken from the field, so the status is set before calling.
	 */
	private void broadcastError(String filename, String playlistID)
		{
		Intent intent = new Intent();
		intent.setAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
		}

	static boolean isExpanding(ContextWrapper context)
		{
		return getStatus(context) == PlaylistStatus.EXPANDING;
		}

	static boolean hasSavedPlaylist(ContextWrapper context)
		{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSaved(ContextWrapper context)
		{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		}

	@Override
	public void onDestroy()
		{
		// A running save is left to finish; other waiting or running file jobs are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isWaiting() || fileStore.isRunning()))
			fileStore.state = JobState.CANCELLED;

		if (expander != null && (expander.isWaiting() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if ("com.valsavan.quraan.Audio43173.PlaylistManager.action.LOAD".equals(action))
				{
				// Load a playlist from file and report whether it was loaded.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					}
				else
						{
						Playlist pls = loadPlaylist(playlistFilename, maxAgeMillis);
						// A cancel request may have arrived while loading.
						if (cancelled)
							{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playlistFilename, null);
							}
						else if ((fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled()))
							{
							if (pls != null)
									{
									if (pls != null)
										{
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Set before the broadcast, so receivers calling
										// getPlaylist get the loaded playlist.
										currentPlaylist = pls;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
									}
								else
										{
										// STATUS says whether the file was missing, stale or
										// unreadable.
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
							}
					else
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						}
						}
				}
			else if ("com.valsavan.quraan.Audio43173.PlaylistManager.action.EXPAND".equals(action))
					{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist basePlaylist = currentPlaylist;
					if (basePlaylist != null)
							{
							String baseID = basePlaylist.getId(); // we save this because in case of error we won't be sure of the expanded playlist's ID, if there is an expanded playlist.
							// Each ID defaults to 0, never a valid resource, so getStringArray
							// throws Resources.NotFoundException unless all four are given.
							int fileResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", 0);
							int titlesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", 0);
							int descriptionsResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							int trackTypesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							String filename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
							// Only an empty name turns saving off; a missing one keeps save true
							// and savePlaylist reports ERROR_SAVING.
							boolean save = !"".equals(filename) && intent.getBooleanExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							Playlist expandedPlaylist;
							if (cancelled)
									{
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, basePlaylist.getId());
									return;
									}
							else if (basePlaylist != null)
									{
									Resources rsc = getResources();
									if (rsc != null)
										{
										expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTitle());
										if (expander != null)
											{
											String[] filenames = rsc.getStringArray(fileResID);
											String[] titles = rsc.getStringArray(titlesResID);
											String[] descriptions = rsc.getStringArray(descriptionsResID);
											String[] trackTypes = rsc.getStringArray(trackTypesResID);
											expandedPlaylist = expander.withDescription(basePlaylist.getDescription()).withAuthor(basePlaylist.getAuthor()).withCreationDate(basePlaylist.getCreationDate())
												.withTracks(basePlaylist.getTracks()).withTracks(filenames, titles, descriptions, trackTypes).build();
											}
										else
											{
											expandedPlaylist = null;
											}
										}
									else
											{
											expandedPlaylist = null;
											}
									}
							else
									{
									expandedPlaylist = null;
									}

							// A cancel during the build wins over a built playlist.
							if (expander != null && expander.isCancelled())
									{
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, baseID);
									}
							else if (expandedPlaylist != null)
									{
									setStatus(PlaylistStatus.EXPANDED);
									if (expandedPlaylist != null)
										{
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Current before saving, so it stays current if the save
										// fails.
										currentPlaylist = expandedPlaylist;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
										sendBroadcast(broadcastIntent);
										}
									// Status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
									if (save)
										savePlaylist(expandedPlaylist, filename);
									}
							else
									{
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, baseID);
									}
							}
					else
							{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
							}
					}
			else if ("com.valsavan.quraan.Audio43173.PlaylistManager.action.SAVE".equals(action))
					{
					// savePlaylist replaces this with ERROR_SAVING when the playlist or filename
					// is missing.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME"));
					}
			else if ("com.valsavan.quraan.Audio43173.PlaylistManager.action.CANCEL".equals(action))
					{
					// Cancelling is handled in onStartCommand.
					}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
		{
		// The CANCEL still goes to super below and is queued; onHandleIntent ignores it.
		if (intent != null && "com.valsavan.quraan.Audio43173.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
			cancelled = true;
			if (fileStore != null)
				fileStore.state = JobState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startID);
		}
	}
