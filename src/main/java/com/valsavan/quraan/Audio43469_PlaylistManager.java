/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands it with tracks from resource string arrays, or saves it to a file, and
 * reports each result with a broadcast. A static field holds the playlist in use. LOAD sets it,
 * EXPAND takes it as the base and swaps in the result, and SAVE writes it to a file. Every step
 * stores a PlaylistStatus both in a field and in private shared preferences, which the static
 * helpers read from any context. A CANCEL intent is caught on the main thread in onStartCommand
 * and marks the running job; the worker checks those marks once each job returns.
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

public class Audio43469_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so the playlist survives between service instances. The handlers here change it only
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL on the main thread and read on the worker thread, hence volatile. This class
	 * never clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest load or save job, kept so that the main thread can mark it CANCELLED while the
	 * worker runs it.
	 */
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Last status given to setStatus. Broadcast extras take their value from here, not from the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio43469_PlaylistManager()
		{
		super("Audio43469_PlaylistManager");
		}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Yields a playlist only for a file that loads and is young enough. Otherwise it yields null
	 * with status NOT_FOUND, STALE or ERROR_LOADING (a file that holds no playlist). A cancelled
	 * load yields null and keeps the caller's status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
		{
		Playlist pls = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null)
			{
			try
				{
				// Taking the time before the load keeps a slow read from adding to the file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, playlistFilename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
					{
					// Example with the one-day default of 86,400,000 ms: saved two hours ago gives
					// 7,200,000 and FRESH, while saved 25 hours ago gives 90,000,000 and STALE.
					long fileAgeMillis = now - fileStore.savedTimeMillis;
					// Zero or a negative limit disables the age check. A negative age, from a
					// saved time ahead of the clock, fails and counts as STALE.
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
	 * Gives outside callers the progress without a reference to the service. It is UNKNOWN until
	 * something is stored. Name and key must match setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.valsavan.quraan.Audio43469.PlaylistManager", Context.MODE_PRIVATE);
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
		// A null playlist or a null or empty filename skips saving and drops to the ERROR_SAVING
		// path.
		if (playlist != null && filename != null && !"".equals(filename))
			{
			// Needed because EXPAND calls this directly after EXPANDED, bypassing the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);
			if (fileStore == null)
				return;
			try
				{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit() writes synchronously, so the stored status is current before the caller broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.valsavan.quraan.Audio43469.PlaylistManager", Context.MODE_PRIVATE);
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
	 * The STATUS extra reads the status field, so every caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlistID)
		{
		Intent intent = new Intent();
		intent.setAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.ERROR");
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
	 * Reflects whatever status any instance of this service stored last.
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
		// A job is not touched while SAVING so that a save in progress can finish. A waiting or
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
			// LOADING is stored first, so a query during the load sees it.
			if ("com.valsavan.quraan.Audio43469.PlaylistManager.action.LOAD".equals(action))
				{
				// Load a playlist from file and report whether it was loaded.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends at once with ERROR_LOADING and an ERROR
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
										broadcastIntent.setAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Set before broadcasting, so a receiver calling
										// getCurrentPlaylist gets the loaded playlist.
										currentPlaylist = pls;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
									}
								else
										{
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Tells receivers why loadPlaylist gave null, for example
										// NOT_FOUND, STALE or ERROR_LOADING.
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", playlistFilename);
										sendBroadcast(broadcastIntent);
										}
							}
					else
						{
						// A file job marked CANCELLED while the flag is unset, as onDestroy does,
						// lands here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						}
						}
				}
			else if ("com.valsavan.quraan.Audio43469.PlaylistManager.action.EXPAND".equals(action))
					{
					setStatus(PlaylistStatus.EXPANDING);
					// Read once. With no base, for instance before any load, the job ends with
					// ERROR_EXPANDING and no IDs.
					Playlist basePlaylist = currentPlaylist;
					if (basePlaylist != null)
							{
							String baseID = basePlaylist.getId(); // we save this because in case of error we won't be sure of the expanded playlist's ID, if there is an expanded playlist.
							// All four resource IDs fall back to 0 without their extras.
							// getStringArray throws Resources.NotFoundException for an ID with no
							// resource, so callers must pass all four.
							int fileResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", 0);
							int titlesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", 0);
							int descriptionsResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							int trackTypesResID = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							String filename = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
							// A null filename passes the empty check. If SAVE_AFTER_EXPANDING is
							// true, savePlaylist then rejects it with ERROR_SAVING.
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
										// Stored in the field so that a CANCEL can reach the
										// expander during the build.
										expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getTitle());
										if (expander != null)
											{
											String[] filenames = rsc.getStringArray(fileResID);
											String[] titles = rsc.getStringArray(titlesResID);
											String[] descriptions = rsc.getStringArray(descriptionsResID);
											String[] trackTypes = rsc.getStringArray(trackTypesResID);
											// The base's description, author, creation date and
											// tracks go in before the resource tracks. build()
											// yields the expanded playlist.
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

							// Checked after build since a CANCEL may land mid-build. A cancelled
							// expander outranks a non-null result.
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
										broadcastIntent.setAction("com.valsavan.quraan.Audio43469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// Swapped in before broadcasting so receivers see the
										// expansion. The ID extra identifies it.
										currentPlaylist = expandedPlaylist;
										broadcastIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
										sendBroadcast(broadcastIntent);
										}
									// The save runs after the EXPANDED broadcast, moving the
									// stored status to SAVING and then to SAVED or ERROR_SAVING.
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
			else if ("com.valsavan.quraan.Audio43469.PlaylistManager.action.SAVE".equals(action))
					{
					setStatus(PlaylistStatus.SAVING);
					// If no playlist is current, savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME"));
					}
			else if ("com.valsavan.quraan.Audio43469.PlaylistManager.action.CANCEL".equals(action))
					{
					// Cancelling is handled in onStartCommand.
					}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
		{
		// Caught here because onStartCommand runs immediately on the main thread, whereas
		// onHandleIntent would see a CANCEL only after the current job.
		if (intent != null && "com.valsavan.quraan.Audio43469.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
			cancelled = true;
			if (fileStore != null)
				fileStore.state = JobState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
			}
		// The CANCEL intent is still queued, and its branch in onHandleIntent is empty.
		return super.onStartCommand(intent, flags, startID);
		}
	}
