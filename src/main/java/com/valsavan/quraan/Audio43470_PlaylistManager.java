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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio43470_PlaylistManager extends IntentService
{
	/**
	 * currentPlaylist is shared by every instance. The volatile fields are written on the main
	 * thread by onStartCommand and onDestroy and read on the worker thread.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio43470_PlaylistManager()
	{
		super("Audio43470_PlaylistManager");
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Returns null unless the file loads without cancellation or failure and is young enough. A
	 * cancelled load sets no status here; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		Playlist playlist = null;

		fileStore = new PlaylistFileStore();
		if (fileStore != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				fileStore.load(this, fileName);
		
				if (! fileStore.isCancelled() && ! fileStore.hasFailed())
				{
					final long age = now - fileStore.savedTimeMillis;
					// A maxAge of zero or less turns off the age check. A negative age means the
					// timestamp lies ahead of the clock, which counts as stale. With the default
					// of 86400000 ms (24 hours), a file stamped 25 hours ago is STALE and returns
					// null.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the current status from the shared preferences.
	 *
	 * @param context the context to use to access the shared preferences
	 * @return the current status
	 *
	 * @see #setStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// UNKNOWN is returned until a status is written. The stored text must name a
		// PlaylistStatus constant, since valueOf throws for anything else.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			"com.valsavan.quraan.Audio43470.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty file name reports ERROR_SAVING instead.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save job is held in fileStore so CANCEL and onDestroy can reach it.
			fileStore = new PlaylistFileStore(playlist);

			if (fileStore == null)
			{
				return;
			}

			try
			{
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent resultIntent = new Intent();
				resultIntent.setAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(resultIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The preference file name must match readStatus so other components see this value. commit
	 * writes synchronously, before any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
			"com.valsavan.quraan.Audio43470.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The broadcast carries the current status, so callers set the status first.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent resultIntent = new Intent();
		resultIntent.setAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(resultIntent);
	}


	/**
	 * Determines if a playlist is expanding
	 *
	 * @param context the context to use to access shared preferences
	 *
	 * @see #setStatus
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Determines if a playlist is loading or expanding
	 *
	 * @param context the context to use to access shared preferences
	 *
	 * @see #setStatus
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Determines if a playlist is saving or expanding
	 *
	 * @param context the context to use to access shared preferences
	 *
	 * @see #setStatus
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// Nothing is cancelled while the status is SAVING, so a running save is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isWaiting() || fileStore.isRunning()))
		{
			// cancel loading if the playlist manager is stopped
			fileStore.state = JobState.CANCELLED;
		}
		if (expander != null && (expander.isWaiting() || expander.isRunning()))
		{
			// cancel expanding if the playlist manager is stopped
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent the value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.valsavan.quraan.Audio43470.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;

				// get the name of the file to load and the maximum acceptable age for the file if it is already cached
				final String fileName = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.valsavan.quraan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// load the file
				if (fileName != null && ! "".equals(fileName))
				{
					// Cancellation is checked after loading returns, because a CANCEL can arrive
					// while the file is read.
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// only report the result if nothing has been cancelled
					if (! cancelled && (fileStore == null || ! fileStore.isCancelled()) &&  (expander == null || ! expander.isCancelled()))
					{
						// notify the fact that a playlist has been loaded so that the UI can be updated
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent resultIntent = new Intent();
								resultIntent.setAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(resultIntent);
							}
						}
						else
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(resultIntent);
						}
					}
					else
					{
						// be good to the user - notify the fact that the current file has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					// be good to the user - notify the fact that the current file has not been loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.valsavan.quraan.Audio43470.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist using the resource IDs passed in the intent
				Playlist playlist = null;
				// Read once into a local so setCurrentPlaylist cannot change it partway through
				// the expansion.
				final Playlist indexPlaylist = currentPlaylist;
				String indexPlaylistId = null;
				if (indexPlaylist != null)
				{
					indexPlaylistId = indexPlaylist.getId();
					final int resId = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.valsavan.quraan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFileName = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off. A null name does not, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra("com.valsavan.quraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						// be nice to the user - broadcast the fact that the processing has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, indexPlaylist.getId());
						return;
					}
					else if (indexPlaylist != null)
					{
						// get the list of files from the resources and expand each one
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(indexPlaylist.getId(), indexPlaylist.getTitle());
							if (expander != null)
							{
								final String[] files = resources.getStringArray(resId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = expander.withDescription(indexPlaylist.getDescription())
										.withCategory(indexPlaylist.getCategory())
										.withAuthor(indexPlaylist.getAuthor())
										.withArtwork(indexPlaylist.getArtwork())
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}


					// Checked after building, so a cancel during expansion wins over a built
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						// be nice to the user - broadcast the fact that the processing has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, indexPlaylistId);
					}
					else if (playlist != null)
					{
						//  pass the expanded playlist back to the UI and save it if requested

						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.valsavan.quraan.Audio43470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra("com.valsavan.quraan.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(resultIntent);
						}

						// The save runs after currentPlaylist is set and PLAYLIST_EXPANDED is
						// sent.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveToFileName);
						}
					}
					else
					{
						// be good to the user - broadcast the fact that the processing has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, indexPlaylistId);
					}
				}
				else
				{
					// be good to the user - broadcast the fact that the processing has failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.valsavan.quraan.Audio43470.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.valsavan.quraan.Audio43470.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL acts while
		// onHandleIntent is busy with an earlier request.
		if (intent != null && "com.valsavan.quraan.Audio43470.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Nothing here resets this flag, so later requests on this instance are reported as
			// cancelled.
			cancelled = true;
			if (fileStore != null)
			{
				fileStore.state = JobState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// The CANCEL intent is still queued by super.onStartCommand, and onHandleIntent
			// ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
