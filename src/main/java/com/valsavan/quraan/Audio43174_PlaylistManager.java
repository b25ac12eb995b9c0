/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands it with tracks from resource string arrays, or saves it to a file, and
 * reports each outcome with a broadcast. The playlist in use sits in a static field. LOAD fills
 * it, EXPAND reads it as the base and replaces it, and SAVE writes it out. Each step records a
 * PlaylistStatus in a field and in private shared preferences, and the static helpers read those
 * preferences from any context. A CANCEL intent is handled on the main thread in onStartCommand,
 * which marks the running job; the worker checks those marks after each job.
 */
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

public class Audio43174_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance. The handlers here replace it only
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by a CANCEL and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest load or save job so that onStartCommand and onDestroy, on the main thread,
	 * can mark it CANCELLED while the worker runs it.
	 */
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus. Broadcast extras read this field, not
	 * the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio43174_PlaylistManager()
		{
		super("Audio43174_PlaylistManager");
		}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
	 * with status NOT_FOUND, STALE or ERROR_LOADING (a file that holds no playlist). A cancelled
	 * load also returns null but leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
		{
		Playlist pls = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null)
			{
			try
				{
				// The clock is read before loading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				fileStore.load(this, playlistFilename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
					{
					// Example with the default limit of 86,400,000 ms: a file saved two hours ago
					// gives 7,200,000 and is FRESH, while one saved 25 hours ago gives 90,000,000
					// and is STALE.
					long fileAgeMillis = now - fileStore.savedTimeMillis;
					// A limit of zero or less turns the age check off. A negative age, from a
					// saved time later than now, fails the check and counts as STALE.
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
	 * Lets callers outside the service query progress. It returns UNKNOWN when nothing has been
	 * stored yet. The preferences name and key must match those in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.valsavan.quraan.Audio43174.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			{
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}

	static void setCurrentPlaylist(Playlist pls)
		{
		currentPlaylist = pls;
		}

	private void savePlaylist(Playlist playlist, String filename)
		{
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path.
		if (playlist != null && filename != null && !"".equals(filename))
			{
			// Set here as well because EXPAND calls this method directly after EXPANDED, without
			// passing through the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);
			if (fileStore == null)
				return;
			try
				{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
				}
			catch (IOException xIO)
				{
				xIO.printStackTrace();
				}
			}

		// Reached after a rejected argument or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * commit() writes synchronously, so the stored status is in place before the caller goes on to
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.valsavan.quraan.Audio43174.PlaylistManager", Context.MODE_PRIVATE);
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
	 * The STATUS extra comes from the status field, so setStatus with the failure state must come
	 * first, as it does at every call here.
	 */
	private void broadcastError(String filename, String playlistID)
		{
		Intent intent = new Intent();
		intent.setAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.ERROR");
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
		return readStatus(context) == PlaylistStatus.EXPANDING;
		}

	/**
	 * Reflects the last status stored by any instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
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
		// A job is left alone while SAVING so that a save in progress is not cut off. A waiting or
		// running load is marked CANCELLED.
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
			// LOADING is stored before the extras are checked, so a query made during the load
			// sees it.
			if ("com.valsavan.quraan.Audio43174.PlaylistManager.action.LOAD".equals(action))
				{
				// Load a playlist from file and report whether it was loaded.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the job at once with ERROR_LOADING and an ERROR
				// broadcast.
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
							// Reached only when neither the file job nor an expander left by an
							// earlier EXPAND in this instance is marked cancelled.
							if (pls != null)
									{
									if (pls != null)
										{
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The static playlist is replaced before the broadcast, so
										// a receiver calling getCurrentPlaylist gets the new one.
										currentPlaylist = pls;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
									}
								else
										{
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Carries the reason loadPlaylist left, such as NOT_FOUND,
										// STALE or ERROR_LOADING.
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
							}
					else
						{
						// A file job marked CANCELLED without the flag being set, as onDestroy
						// does, ends here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						}
						}
				}
			else if ("com.valsavan.quraan.Audio43174.PlaylistManager.action.EXPAND".equals(action))
					{
					setStatus(PlaylistStatus.EXPANDING);
					// The base is read once. With no base, as before any load, the job ends with
					// ERROR_EXPANDING and no IDs.
					Playlist basePlaylist = currentPlaylist;
					if (basePlaylist != null)
							{
							String baseID = basePlaylist.getId(); // we save this because in case of error we won't be sure of the expanded playlist's ID, if there is an expanded playlist.
							// Each of the four resource IDs defaults to 0 when its extra is
							// absent. getStringArray throws Resources.NotFoundException for an ID
							// with no resource, so callers must supply all four.
							int fileResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", 0);
							int titlesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", 0);
							int descriptionsResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							int trackTypesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							String filename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
							// A null filename passes the empty check. With SAVE_AFTER_EXPANDING
							// true it reaches savePlaylist, which rejects it and reports
							// ERROR_SAVING.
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
										// Kept in the field so that a CANCEL on the main thread
										// can reach the expander while it builds.
										expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTitle());
										if (expander != null)
											{
											String[] filenames = rsc.getStringArray(fileResID);
											String[] titles = rsc.getStringArray(titlesResID);
											String[] descriptions = rsc.getStringArray(descriptionsResID);
											String[] trackTypes = rsc.getStringArray(trackTypesResID);
											// The base's description, author, creation date and
											// tracks are passed before the resource tracks.
											// build() returns the expanded playlist.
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

							// Checked after build because a CANCEL may arrive while the expander
							// runs. Cancellation wins over a non-null result.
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
										broadcastIntent.setAction("com.valsavan.quraan.Audio43174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Replaced before broadcasting so receivers see the
										// expansion. The ID extra lets them match it.
										currentPlaylist = expandedPlaylist;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
										sendBroadcast(broadcastIntent);
										}
									// Saving follows the EXPANDED broadcast, so the stored status
									// moves on to SAVING and then to SAVED or ERROR_SAVING.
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
			else if ("com.valsavan.quraan.Audio43174.PlaylistManager.action.SAVE".equals(action))
					{
					setStatus(PlaylistStatus.SAVING);
					// With no current playlist, savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME"));
					}
			else if ("com.valsavan.quraan.Audio43174.PlaylistManager.action.CANCEL".equals(action))
					{
					// Cancelling is handled in onStartCommand.
					}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
		{
		// Handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would reach a CANCEL only after the job ahead of it finished.
		if (intent != null && "com.valsavan.quraan.Audio43174.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
			cancelled = true;
			if (fileStore != null)
				fileStore.state = JobState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
			}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startID);
		}
	}
