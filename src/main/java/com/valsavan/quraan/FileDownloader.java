package com.valsavan.quraan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. The body is written to
 * TO_PATH + ".part" and renamed when complete, so TO_PATH exists only once the whole file is
 * there. Answers with DOWNLOADING (the server accepted the request), then DOWNLOADED, CANCELLED
 * or ERROR (with ERROR_MESSAGE), each carrying FROM_URI and TO_PATH. The CANCEL action stops the
 * download of its FROM_URI that is running.
 */
public class FileDownloader extends IntentService {
	
	/** The uri being downloaded, empty between downloads */
	volatile String currentUri="";
	volatile boolean cancelRequested;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel cannot wait in the queue behind the download it stops: it is marked here, and
		// the download loop stops at its next read. The intent still goes through the queue so
		// that the service stops itself when the queue is empty.
		if(intent!=null && actionCancel.equals(intent.getAction())
		&& this.currentUri.equals(intent.getStringExtra(extraFromPath))) {
			this.cancelRequested=true;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(actionCancel.equals(intent.getAction())) {
			// Handled in onStartCommand
			return;
		}
		
		String fromUri=intent.getStringExtra(extraFromPath);
		String toPath=intent.getStringExtra(extraToPath);
		String acceptHeader=intent.getStringExtra(extraAcceptHeader);
		ArrayList<String> unacceptableMimeTypes=
				intent.getStringArrayListExtra(extraUnacceptableMimeTypes);
		boolean autoplay=intent.getBooleanExtra(extraAutoplay, false);
		
		this.cancelRequested=false;
		this.currentUri=fromUri;
		
		File partFile=new File(toPath+".part");
		HttpURLConnection connection=null;
		try {
			connection=(HttpURLConnection)new URL(fromUri).openConnection();
			if(acceptHeader!=null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			
			int responseCode=connection.getResponseCode();
			if(responseCode!=HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, toPath, "HTTP "+responseCode+" "+connection.getResponseMessage());
				return;
			}
			
			// Compare the type without its parameters ("text/html; charset=UTF-8")
			String mimeType=connection.getContentType();
			if(mimeType!=null && unacceptableMimeTypes!=null) {
				String type=mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptableMimeTypes.contains(type)) {
					broadcastError(fromUri, toPath, "Unacceptable content type "+mimeType);
					return;
				}
			}
			
			sendBroadcast(newBroadcast(broadcastDownloading, fromUri, toPath));
			
			InputStream in=connection.getInputStream();
			try {
				OutputStream out=new FileOutputStream(partFile);
				try {
					byte[] buffer=new byte[8192];
					int count;
					while(!this.cancelRequested && (count=in.read(buffer))!=-1) {
						out.write(buffer, 0, count);
					}
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
			
			if(this.cancelRequested) {
				partFile.delete();
				sendBroadcast(newBroadcast(broadcastCancelled, fromUri, toPath));
				return;
			}
			
			if(!partFile.renameTo(new File(toPath))) {
				partFile.delete();
				broadcastError(fromUri, toPath, "Cannot write "+toPath);
				return;
			}
			
			Intent downloaded=newBroadcast(broadcastDownloaded, fromUri, toPath);
			downloaded.putExtra(extraAutoplay, autoplay);
			sendBroadcast(downloaded);
		}
		catch(IOException e) {
			partFile.delete();
			broadcastError(fromUri, toPath, e.toString());
		}
		finally {
			if(connection!=null) {
				connection.disconnect();
			}
			this.currentUri="";
		}
	}
	
	private Intent newBroadcast(String action, String fromUri, String toPath) {
		Intent intent=new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFromPath, fromUri);
		intent.putExtra(extraToPath, toPath);
		return intent;
	}
	
	private void broadcastError(String fromUri, String toPath, String message) {
		Intent intent=newBroadcast(broadcastError, fromUri, toPath);
		intent.putExtra(extraErrorMessage, message);
		sendBroadcast(intent);
	}
	
	static final String
			actionCancel="com.valsavan.quraan.FileDownloader.action.CANCEL";
	
	static final String
			broadcastDownloading="com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADING",
			broadcastDownloaded="com.valsavan.quraan.FileDownloader.broadcast.DOWNLOADED",
			broadcastCancelled="com.valsavan.quraan.FileDownloader.broadcast.CANCELLED",
			broadcastError="com.valsavan.quraan.FileDownloader.broadcast.ERROR";
	
	// The extras that AudioCacheService sends and reads
	private static final String
			extraErrorMessage="com.valsavan.quraan.extra.ERROR_MESSAGE",
			extraUnacceptableMimeTypes="com.valsavan.quraan.extra.UNACCEPTABLE_MIME_TYPES",
			extraAutoplay="com.valsavan.quraan.extra.AUTOPLAY",
			extraAcceptHeader="com.valsavan.quraan.extra.ACCEPT_HEADER",
			extraFromPath="com.valsavan.quraan.extra.FROM_URI",
			extraToPath="com.valsavan.quraan.extra.TO_PATH";
}
