package com.valsavan.quraan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service maintains the audio cache used by the app. It implements
 * {@link AudioCacheStore} by delegating to an {@link AudioCacheMap} instance,
 * which is saved to and restored from persistent storage by means of the
 * {@link AudioCacheSaver} and {@link AudioCacheLoader} services. Downloads are
 * started and cancelled through {@link FileDownloader}, and changes are
 * reported as broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * savingFileName and loadingFileName are null until onCreate sets them to "". An empty name
	 * means no save or load is in progress.
	 */
	boolean saving;
	boolean loading;
	String savingFileName;
	String loadingFileName;
	/**
	 * pendingSaveFile holds the name of the last loaded file, and empty means none.
	 * pendingLoadFile holds a load that waits for the current save to finish.
	 */
	String pendingSaveFile = "";
	String pendingLoadFile = "";
	
	private final Handler handler=new Handler();
	
	AudioCacheListener listener;
	AudioCacheStore cache=new AudioCacheMap();
	
	// -----------------------------------------------------------------------
	// Service lifecycle callbacks
	// -----------------------------------------------------------------------
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		
		// The field initializer already creates a map. This check also replaces
		// AudioCacheMap.Null, so the listener below is attached to a fresh map.
		if(this.cache==null || this.cache==AudioCacheMap.Null) {
			this.cache=new AudioCacheMap();
		}
		
		// Forward change events of the cache through this service
		this.cache.setListener(new CacheChangeListener(this));
		
		// Set up the downloader receiver
		if(this.downloaderReceiver==null) {
			// onReceive in FileDownloaderReceiver tests these same action strings. An action
			// missing from this filter is never delivered to it.
			IntentFilter downloaderIntentFilter=new
					IntentFilter("com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADED");
			
			downloaderIntentFilter.addAction("com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.valsavan.quraan.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.valsavan.quraan.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver=new FileDownloaderReceiver(this);
			
			if(this.downloaderReceiver!=null) {
				registerAppReceiver(this.downloaderReceiver,downloaderIntentFilter);
			}
		}
		
		// Set up the save receiver
		if(this.saverReceiver==null) {
			IntentFilter saverIntentFilter=new
					IntentFilter("com.valsavan.quraan.AudioCacheSaver.broadcast.SAVED");
			
			saverIntentFilter.addAction("com.valsavan.quraan.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.valsavan.quraan.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver=new AudioCacheSaverReceiver(this);
			
			if(this.saverReceiver!=null) {
				registerAppReceiver(this.saverReceiver,saverIntentFilter);
				this.saving=false;
				this.savingFileName="";
			}
		}
		
		// Set up the loader receiver
		if(this.loaderReceiver==null) {
			IntentFilter loaderIntentFilter=new
					IntentFilter("com.valsavan.quraan.AudioCacheLoader.broadcast.LOADED");
			
			loaderIntentFilter.addAction("com.valsavan.quraan.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.valsavan.quraan.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver=new AudioCacheLoaderReceiver(this);
			
			if(this.loaderReceiver!=null) {
				registerAppReceiver(this.loaderReceiver,loaderIntentFilter);
				this.loading=false;
				this.loadingFileName="";
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		if(this.downloaderReceiver!=null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver=null;
		}
		
		// Clean up the save receiver and the saving indicator
		if(this.saverReceiver!=null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver=null;
			this.saving=false;
			this.savingFileName="";
		}
		
		// Clean up the load receiver and load indicator
		if(this.loaderReceiver!=null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver=null;
			this.loading=false;
			this.loadingFileName="";
		}
		
		// Save the cache to persistent storage
		saveCache(this.pendingSaveFile);
		
		if(this.cache!=null) {
			// Remove the listener so no cache events are posted after shutdown
			this.cache.setListener(null);
		}
		
		this.cache=null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action=intent.getAction();
		
		if(action.equals(AudioCacheService.actionStart)) {
			// Nothing to do, the receivers are set up in onCreate()
		}
		else if(action.equals(AudioCacheService.actionSaveCache)) {
			String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
			// A missing or empty extra falls back to the same default name that the load branch
			// below uses, so a save and a later load meet the same file.
			if(fileName==null || fileName.length()==0) {
				fileName="com.valsavan.quraan_cache.dat";
			}
			
			saveCache(fileName);
		}
		else if(action.equals(AudioCacheService.actionLoadCache)) {
			// Start a load operation
			String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
			if(fileName==null || fileName.length()==0) {
				fileName="com.valsavan.quraan_cache.dat";
			}
			
			loadCache(fileName);
		}
		else if(action.equals(AudioCacheService.actionSetItem)) {
			// Not handled
		}
		else if(action.equals(AudioCacheService.actionDownload)) {
			
			downloadAudio(
					intent.getStringExtra(AudioCacheService.extraFromPath),
					intent.getBooleanExtra(AudioCacheService.extraOverwrite,false),
					intent.getBooleanExtra(AudioCacheService.extraAutoplay,false));
		}
		else if(action.equals(AudioCacheService.actionDelete)) {
			
			deleteAudio(
					intent.getStringExtra(AudioCacheService.extraFromPath));
		}
		// With START_NOT_STICKY, a killed service is not recreated with a null intent, so
		// getAction above is not reached on a redelivery with no intent.
		return Service.START_NOT_STICKY;
	}

	// -----------------------------------------------------------------------
	// Helper methods
	// -----------------------------------------------------------------------
	
	/**
	 * Registers {@code receiver} so that it only receives broadcasts sent
	 * from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			// Context.RECEIVER_NOT_EXPORTED exists only from API 33. The two-argument overload is
			// the only form on older versions.
			registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver,filter);
		}
	}
	
	/**
	 * Starts saving the cache to {@code fileName}. Nothing is done in the
	 * following scenarios:<br>
	 * 
	 * <ul>
	 * <li>{@code fileName} is blank or {@code null}</li>
	 * <li>{@code this.cache} is {@code null}</li>
	 * <li>{@code fileName} is one that is currently being saved</li>
	 * </ul>
	 * 
	 * Otherwise the {@code saving} flag is set to {@code true} and the
	 * {@code savingFileName} field to {@code fileName}.
	 */
	private void saveCache(String fileName) {
		
		if(fileName==null || fileName.length()==0 || this.cache==null)
			return;
		
		// Only a repeat of the save in progress is ignored. A different name starts a second save
		// while the first is still running. savingFileName is cleared only by the saver receiver.
		if(fileName.equals(this.savingFileName)) {
			return;
		}
		
		Intent saveIntent=new Intent(this, AudioCacheSaver.class);
		
		// The cast requires cache to be an AudioCacheMap. The loader receiver reads the same extra
		// back as a parcelable AudioCacheMap.
		saveIntent.putExtra(AudioCacheService.extraAudioCache,(AudioCacheMap)this.cache);
		saveIntent.putExtra(AudioCacheService.extraFileName,fileName);
		
		// The name is recorded before startService, so a second call with the same name that
		// arrives before the reply hits the guard above.
		this.saving=true;
		this.savingFileName=fileName;
		
		startService(saveIntent);
	}
	
	final void broadcastStatusChange(String uri, CacheState status) {
		Intent intent=new Intent();
		intent.setAction(broadcastStatusChange);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus,status.name());
		intent.putExtra(extraFile,uri);
		sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent=new Intent();
		intent.setAction(AudioCacheService.broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraErrorMessage,message);
		intent.putExtra(AudioCacheService.extraFile,uri);
		sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent=new Intent();
		intent.setAction(AudioCacheService.broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraFile,"");
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String file) {
		Intent intent=new Intent();
		intent.setAction(AudioCacheService.broadcastSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraFileName,file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String file) {
		Intent intent=new Intent();
		intent.setAction(AudioCacheService.broadcastLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraFileName,file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastFileError(String file) {
		Intent intent=new Intent();
		intent.setAction(AudioCacheService.broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.extraFile,file);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String file) {
		Intent intent=new Intent();
		intent.setAction(broadcastCancelled);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFileName,file);
		
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromPath, String toPath) {
		Intent info=new Intent();
		info.setAction(AudioCacheService.broadcastDownloading);
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra(AudioCacheService.extraFromPath, fromPath);
		info.putExtra(AudioCacheService.extraToPath, toPath);
		
		sendBroadcast(info);
	}
	
	final void broadcastDeleted(String fromPath, String toPath) {
		Intent info=new Intent();
		info.setAction(AudioCacheService.broadcastDeleted);
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra(AudioCacheService.extraFromPath, fromPath);
		info.putExtra(AudioCacheService.extraToPath, toPath);
		
		sendBroadcast(info);
	}
	
	// -----------------------------------------------------------------------
	// AudioCacheStore implementation
	// -----------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 * <br><br>Default value: {@code false}.
	 * @see com.valsavan.quraan.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String uri) {
		return (this.cache!=null ? this.cache.isCached(uri) : false);
	}

	@Override
	public final boolean hasItem(String uri) {
		return (this.cache!=null ? this.cache.hasItem(uri) : false);
	}
	
	/**
	 * {@inheritDoc}
	 * <br><br>Default value: {@link com.valsavan.quraan.CacheState#NONE}
	 * @see com.valsavan.quraan.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final CacheState getStatus(String uri) {
		return (this.cache!=null ? this.cache.getStatus(uri)
				: CacheState.NONE);
	}

	/**
	 * {@inheritDoc}
	 * <br><br>Default value: {@code ""}.
	 * @see com.valsavan.quraan.AudioCacheStore#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String uri) {
		return (this.cache!=null ? this.cache.getFilePath(uri) : "");
	}
	
	@Override
	public final String getAlternatePath(String uri) {
		return (this.cache!=null ? this.cache.getAlternatePath(uri) : "");
	}

	/**
	 * {@inheritDoc}
	 * <br><br>Default value: {@code ""}.
	 * @see com.valsavan.quraan.AudioCacheStore#getAudioCacheDir()
	 */
	@Override
	public final String getAudioCacheDir() {
		return (this.cache!=null ? this.cache.getAudioCacheDir() : "");
	}

	/**
	 * {@inheritDoc}
	 * <br><br>Default value: {@code ""}.
	 * @see com.valsavan.quraan.AudioCacheStore#createFilePath(java.lang.String)
	 */
	@Override
	public final String createFilePath(String uri) {
		return (this.cache!=null ? this.cache.createFilePath(uri) : "");
	}

	/**
	 * {@inheritDoc}
	 * <br><br>This is a no-op when {@code this.cache} is {@code null}.
	 * @see com.valsavan.quraan.AudioCacheStore#setProgressStatus(java.lang.String, int, com.valsavan.quraan.CacheState)
	 */
	@Override
	public final void setProgressStatus(String uri, int bytesRead, CacheState status) {
		if(this.cache!=null) {
			this.cache.setProgressStatus(uri, bytesRead, status);
		}
	}

	/**
	 * {@inheritDoc}
	 * <br><br>This is a no-op when {@code this.cache} is {@code null}.
	 * @see com.valsavan.quraan.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(String uri, String path) {
		if(this.cache!=null) {
			this.cache.setFilePath(uri, path);
		}
	}

	/**
	 * {@inheritDoc}
	 * <br><br>This is a no-op when {@code this.cache} is {@code null}.
	 * @see com.valsavan.quraan.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if(this.cache!=null) {
			this.cache.setProgress(uri, progress);
		}
	}

	/**
	 * {@inheritDoc}
	 * <br><br>This is a no-op when {@code this.cache} is {@code null}.
	 * @see com.valsavan.quraan.AudioCacheStore#setStatus(java.lang.String, com.valsavan.quraan.CacheState)
	 */
	@Override
	public final void setStatus(String uri, CacheState status) {
		if(this.cache!=null) {
			this.cache.setStatus(uri, status);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <br><br>This is a no-op when {@code this.cache} is {@code null}.
	 * @see com.valsavan.quraan.AudioCacheStore#setDownloadFlag(java.lang.String, boolean)
	 */
	@Override
	public final void setDownloadFlag(String uri, boolean flag) {
		if(this.cache!=null) {
			this.cache.setDownloadFlag(uri, flag);
		}
	}
	
	final void broadcastDownloaded(String fromPath, String toPath, boolean autoplay) {
		Intent info=new Intent();
		info.setAction(AudioCacheService.broadcastDownloaded);
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra(AudioCacheService.extraFromPath, fromPath);
		info.putExtra(AudioCacheService.extraToPath, toPath);
		info.putExtra(AudioCacheService.extraAutoplay,autoplay);
		
		sendBroadcast(info);
	}
	
	/**
	 * Starts a download operation and returns the success status of the
	 * operation setup.
	 * 
	 * @return {@code true} if the download operation is set up properly,
	 * {@code false} otherwise 
	 */
	public final boolean downloadAudio(String fromPath, boolean overwrite, boolean autoplay) {
		
		if(this.cache==null
		|| fromPath==null
		|| fromPath.length()==0) {
			return false;
		}
		
		// Check for existing file
		if((!overwrite) && cache.isCached(fromPath)){
			String pathname=cache.getFilePath(fromPath);
			File audioFile=new File(pathname);
			
			if(audioFile.exists()) {
				// The file is ready
				cache.setStatus(fromPath, CacheState.READY);
				
				Intent info=new Intent();
				info.setAction(AudioCacheService.broadcastAlreadyInCache);
				info.addCategory(Intent.CATEGORY_DEFAULT);
				info.putExtra(AudioCacheService.extraFromPath, fromPath);
				info.putExtra(AudioCacheService.extraToPath, pathname);
				info.putExtra(AudioCacheService.extraAutoplay,autoplay);
				sendBroadcast(info);
				return true;
			}
		}
		
		// A connection is needed for the download
		if(!ConnectivityChecker.isConnected()) {
			return false;
		}
		
		// Set up status
		cache.setStatus(fromPath, CacheState.QUEUED);
		
		// Setup the cache directory
		File audioDir=new File(cache.getAudioCacheDir());
		// The result of mkdirs is ignored. It also returns false when the directory already
		// exists.
		audioDir.mkdirs();
		
		// Set up the file path for writing
		String pathname=cache.createFilePath(fromPath);
		// The path is stored before the download starts. The next lines read it back through
		// getFilePath, and later callers see the same value.
		cache.setFilePath(fromPath, pathname);
		
		// Launch the download intent service
		Intent download=new Intent(this, FileDownloader.class);

		download.putExtra(AudioCacheService.extraFromPath, fromPath);
		download.putExtra(AudioCacheService.extraToPath,cache.getFilePath(fromPath));
		download.putExtra(AudioCacheService.extraAcceptHeader, "audio/*");
		download.putExtra(AudioCacheService.extraAutoplay,autoplay);
		download.putExtra(AudioCacheService.extraOverwrite,false);
		
		// Set up a list of unacceptable MIME types
		ArrayList<String> mimeTypes=new ArrayList<String>();
		mimeTypes.add("text/html");
		download.putStringArrayListExtra(AudioCacheService.extraUnacceptableMimeTypes,
				mimeTypes);
		
		startService(download);
		return true;
	}
	
	public final boolean deleteAudio(String fromPath) {
		
		// Check preconditions
		if(this.cache==null
		|| fromPath==null
		|| fromPath.length()==0
		|| (!this.cache.isCached(fromPath))) {
			return false;
		}
		
		String pathname=this.cache.getFilePath(fromPath);
		
		if(pathname!=null && pathname.length()>0) {
			
			File audioFile=new File(pathname);
			if(audioFile.exists()) {

				// Check the file asynchronously, the handler deletes it
				ExistingFileHandler deleteHandler=new ExistingFileHandler(this,fromPath,pathname);
				// The file is deleted only if CacheCheckTask reports it as confirmed. Any other
				// result leaves the entry as it is.
				new CacheCheckTask(deleteHandler).execute(pathname);
			}
			else {
				// The file is already gone: the entry is cleared as a delete clears it.
				this.cache.setDownloadFlag(fromPath, false);
				this.cache.setStatus(fromPath, CacheState.NONE);
				this.cache.setFilePath(fromPath, "");
			}
		}
			
		return true;
	}
	
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener=listener;
	}
	
	@Override
	public final CacheItem getItem(String uri) {
		return (this.cache!=null ? this.cache.getItem(uri)
				:CacheItem.empty());
	}
	
	public final void cancelDownload(String fromPath) {
		
		// Check preconditions
		if(this.cache==null
		|| fromPath==null
		|| fromPath.length()==0) {
			return;
		}
		
		CacheState status=this.cache.getStatus(fromPath);
		// Only a download in progress is cancelled. QUEUED and every other state return without a
		// cancel request.
		if(status==CacheState.QUEUED) {
			return;
		}
		else if(status==CacheState.DOWNLOADING) {
			Intent intent = new Intent(
	    			"com.valsavan.quraan.FileDownloader.action.CANCEL",
	    			null, getApplicationContext(),
	    			FileDownloader.class);
			
			intent.putExtra(extraFromPath, fromPath);
	    	startService(intent);
		}
	}
	
	/**
	 * Asynchronous {@code FileExistenceHandler} callback that executes after
	 * {@code CacheCheckTask} is executed.
	 *
	 */
	private class ExistingFileHandler implements FileExistenceHandler {
		
		String fromPath;
		String toPath;
		AudioCacheService service;
		
		/**
		 * Creates a new {@code ExistingFileHandler}.
		 * @param service The service instance to which this handler is
		 * attached
		 * @param fromPath The cache key
		 * @param toPath The file path to the file being checked
		 */
		ExistingFileHandler(AudioCacheService service, String fromPath, String toPath) {
			this.fromPath=fromPath;
			this.toPath=toPath;
			this.service=service;
		}
		
		public void handleResult(int result) {
			if(result==CacheCheckTask.confirmed) {
				
				if(this.service!=null) {
					
					// The flag and status are cleared before the delete is tried. The path is
					// cleared, and DELETED is broadcast, only when File.delete succeeds; a file
					// that stays is READY again.
					service.cache.setDownloadFlag(this.fromPath, false);
					service.cache.setStatus(this.fromPath, CacheState.NONE);
					
					File audioFile=new File(this.toPath);
					if(!audioFile.delete()) {
						service.cache.setStatus(this.fromPath, CacheState.READY);
					}
					else {
						service.cache.setFilePath(this.fromPath, "");
						service.broadcastDeleted(this.fromPath, this.toPath);
					}
				}
			}
		}
		
	}
	
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service=service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action=intent.getAction();
			
			if("com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromPath=intent.getStringExtra(extraFromPath);
				
				// Downloader broadcasts are dropped for keys that are missing, empty or absent
				// from the current map, so one cache never receives updates meant for another.
				if(fromPath!=null && fromPath.length()>0 && service.cache.hasItem(fromPath)) {
					String toPath=intent.getStringExtra(extraToPath);
					service.cache.setStatus(fromPath, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromPath,toPath);
				}
			}
			
			if("com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromPath=intent.getStringExtra(extraFromPath);
				
				if(fromPath!=null && fromPath.length()>0 && service.cache.hasItem(fromPath)) {
					String toPath=intent.getStringExtra(extraToPath);
					service.cache.setDownloadFlag(fromPath, true);
					service.cache.setStatus(fromPath, CacheState.DOWNLOADED);
					boolean autoplay=intent.getBooleanExtra(extraAutoplay,false);
					service.broadcastDownloaded(fromPath,toPath,autoplay);
				}
			}
			else if("com.valsavan.quraan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromPath=intent.getStringExtra(extraFromPath);
				
				if(fromPath!=null && fromPath.length()>0 && service.cache.hasItem(fromPath)) {
					service.cache.setStatus(fromPath, CacheState.CANCELLED);
				}
			}
			else if("com.valsavan.quraan.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromPath=intent.getStringExtra(extraFromPath);
				
				if(fromPath!=null && fromPath.length()>0 && service.cache.hasItem(fromPath)) {
					service.cache.setStatus(fromPath, CacheState.ERROR);
					String errorMessage=intent.getStringExtra(AudioCacheService.extraErrorMessage);
					
					if(errorMessage!=null && errorMessage.length()>0) {
						service.broadcastErrorMessage(fromPath, errorMessage);
					}
					else {
						service.broadcastError();
					}
				}
			}
		}
	}
	
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service=service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action=intent.getAction();
			
			if("com.valsavan.quraan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				// A reply whose file name is missing or differs from savingFileName is ignored.
				// That covers late replies after the name was reset.
				if(fileName==null || (!fileName.equals(service.savingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				service.broadcastSaved(fileName);
				
				service.saving=false;
				service.savingFileName="";
				
				// A deferred load starts after any outcome of the save, including cancel or error,
				// so a requested load is not lost when saving fails.
				if(service.pendingLoadFile!=null && service.pendingLoadFile.length()>0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
			else if("com.valsavan.quraan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				if(fileName==null || (!fileName.equals(service.savingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				service.broadcastCancelled(fileName);
				
				service.saving=false;
				service.savingFileName="";
				
				if(service.pendingLoadFile!=null && service.pendingLoadFile.length()>0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
			else if("com.valsavan.quraan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				if(fileName==null || (!fileName.equals(service.savingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				service.broadcastError();
				
				service.saving=false;
				service.savingFileName="";
				
				if(service.pendingLoadFile!=null && service.pendingLoadFile.length()>0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile="";
				}
			}
		}
		
	}
	
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service=service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action=intent.getAction();
			
			if("com.valsavan.quraan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				// The same rule applies to the loader: only the reply for loadingFileName changes
				// state.
				if(fileName==null || (!fileName.equals(service.loadingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				// The loaded file becomes the save target, so a later requestLoad or onDestroy
				// writes the cache back to the file it came from.
				service.pendingSaveFile=fileName;
				
				service.cache=
						(AudioCacheMap)intent.getParcelableExtra(AudioCacheService.extraAudioCache);
				
				if(fileName.equals(service.pendingLoadFile)) {
					service.pendingLoadFile="";
				}
				
				// Listen to changes of the loaded cache
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(fileName);

				service.loading=false;
				service.loadingFileName="";
			}
			else if("com.valsavan.quraan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				if(fileName==null || (!fileName.equals(service.loadingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				service.broadcastCancelled(fileName);

				service.loading=false;
				service.loadingFileName="";
			}
			else if("com.valsavan.quraan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				String fileName=intent.getStringExtra(AudioCacheService.extraFileName);
				if(fileName==null || (!fileName.equals(service.loadingFileName))) {
					// Not the file the service is waiting on
					return;
				}
				
				service.broadcastError();
				
				service.loading=false;
				service.loadingFileName="";
			}
		}
		
	}
	
	final void loadCache(String fileName) {
		
		if(fileName==null || fileName.length()==0 || this.cache==null) {
			return;
		}
		
		// A second request for the file being loaded is dropped until the loader replies. A
		// request for a different name starts another load.
		if(fileName.equals(this.loadingFileName)) {
			// Do not initiate a load if the load hasn't finished
			return;
		}
		
		Intent loadIntent=new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(AudioCacheService.extraFileName,fileName);
		
		this.loading=true;
		this.loadingFileName=fileName;
		
		startService(loadIntent);
		
		// Clearing the deferred load here keeps the saver receiver from starting the same load a
		// second time.
		if(fileName.equals(pendingLoadFile)) {
			this.pendingLoadFile="";
		}
	}
	
	/**
	 * If a file has been loaded, its cache is saved back before another file is loaded, and the
	 * load waits for the saver's reply. For example, with pendingSaveFile "a.dat",
	 * requestLoad("b.dat") stores "b.dat" in pendingLoadFile and saves "a.dat"; the SAVED,
	 * CANCELLED or ERROR reply for "a.dat" then calls loadCache("b.dat"). Requesting the file
	 * already loaded does nothing.
	 */
	public final void requestLoad(String fileName) {
		if(fileName==null || fileName.length()==0) {
			return;
		}
		
		if(this.pendingSaveFile!=null
		&& this.pendingSaveFile.length()!=0) {
			if(!fileName.equals(this.pendingSaveFile)) {
				this.pendingLoadFile=fileName;
				
				// Before the load, save the cache
				saveCache(this.pendingSaveFile);
			}
			else {
				this.pendingLoadFile="";
			}
		}
		else {
			loadCache(fileName);
		}
	}
	
	// Broadcast constants
	public static final String 
			broadcastStatusChange="com.valsavan.quraan.AudioCache.broadcast.STATUS_CHANGE",
			broadcastAlreadyInCache="com.valsavan.quraan.AudioCache.broadcast.ALREADY_IN_CACHE",
			broadcastDownloaded="com.valsavan.quraan.AudioCache.broadcast.DOWNLOADED",
			broadcastDownloading="com.valsavan.quraan.AudioCache.broadcast.DOWNLOADING",
			broadcastDeleted="com.valsavan.quraan.AudioCache.broadcast.DELETED",
			broadcastSaved="com.valsavan.quraan.AudioCache.broadcast.SAVED",
			broadcastCancelled="com.valsavan.quraan.AudioCache.broadcast.CANCELLED",
			broadcastLoaded="com.valsavan.quraan.AudioCache.broadcast.LOADED",
			broadcastError="com.valsavan.quraan.AudioCache.broadcast.ERROR";
	
	// Intent actions
	public static final String
			actionStart="com.valsavan.quraan.AudioCache.action.START",
			actionDownload="com.valsavan.quraan.AudioCache.action.DOWNLOAD",
			actionDelete="com.valsavan.quraan.AudioCache.action.DELETE",
			actionSetItem="com.valsavan.quraan.AudioCache.action.SET_ITEM",
			actionSaveCache="com.valsavan.quraan.AudioCache.action.SAVE_CACHE",
			actionLoadCache="com.valsavan.quraan.AudioCache.action.LOAD_CACHE";
	
	private static final String 
			extraErrorMessage="com.valsavan.quraan.extra.ERROR_MESSAGE",
			extraUnacceptableMimeTypes="com.valsavan.quraan.extra.UNACCEPTABLE_MIME_TYPES",
			extraOverwrite="com.valsavan.quraan.extra.OVERWRITE",
			extraAutoplay="com.valsavan.quraan.extra.AUTOPLAY",
			extraAcceptHeader="com.valsavan.quraan.extra.ACCEPT_HEADER",
			extraStatus="com.valsavan.quraan.extra.STATUS",
			extraFromPath="com.valsavan.quraan.extra.FROM_URI",
			extraToPath="com.valsavan.quraan.extra.TO_PATH";
	
	public static final String
			extraFileName="com.valsavan.quraan.extra.FILENAME",
			extraAudioCache="com.valsavan.quraan.extra.AUDIO_CACHE",
			extraFile="com.valsavan.quraan.extra.FILE";
}
