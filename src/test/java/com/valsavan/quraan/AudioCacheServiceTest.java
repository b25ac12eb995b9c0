/*
 * Runs the audio cache service's download, cancel, delete, save and load jobs against a loopback
 * HTTP server. The server answers with a good file, a 404, an HTML page, and a body that stalls
 * halfway until the test releases it. createService keeps one service per class name, and
 * deliverNext hands each started intent to that kept instance. runUntil keeps delivering intents
 * and idling the main looper until its condition holds or 30 seconds pass. Outcomes are read from
 * the service's getters and by counting broadcasts that carry a given action and extra value.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The cache service's jobs, sent as a caller sends them. The test is the host: it hands each
 * started intent to its service (one instance per class, as Android keeps it) and idles the
 * main looper so that broadcasts and AsyncTask results arrive. IntentServices do their work on
 * their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Extra key that names the remote file in each job intent and in the broadcasts that count()
	 * matches on.
	 */
	private static final String FROM_URI="com.valsavan.quraan.extra.FROM_URI";
	/**
	 * Body of the good file, refilled in setUp with (byte)i, so the pattern wraps every 256 bytes
	 * ((byte)256 is 0). A truncated or shifted file then fails assertArrayEquals.
	 */
	private static final byte[] AUDIO=new byte[3000];
	
	/**
	 * Holds the /slow.mp3 handler between its two halves. The cancel test releases it after the
	 * cancel is delivered, and tearDown releases it after every test so no handler thread stays
	 * blocked.
	 */
	private final CountDownLatch releaseSlow=new CountDownLatch(1);
	/**
	 * Keyed by class name; deliverNext looks targets up here, so a job reaches the same instance
	 * the test inspects rather than a fresh one.
	 */
	private final Map<String, Service> services=new HashMap<>();
	/**
	 * Handlers run on pooled threads, so a blocked /slow.mp3 handler does not hold up answers to
	 * other requests.
	 */
	private ExecutorService executor;
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;
	/**
	 * Pre-incremented on each delivery, so every onStartCommand call gets a distinct, rising start
	 * id.
	 */
	private int startId;
	
	@Before
	public void setUp() throws IOException {
		for(int i=0; i<AUDIO.length; i++) {
			AUDIO[i]=(byte)i;
		}
		app=RuntimeEnvironment.getApplication();
		ConnectivityChecker.init(app);
		
		executor=Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free port, which base then reads back; backlog 0 takes the
		// system default.
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(executor);
		server.createContext("/audio.mp3", ex -> respond(ex, 200, "audio/mpeg", AUDIO));
		// /missing.mp3 answers 404 and /page.mp3 answers 200 with an HTML content type, both with
		// one-byte bodies; the error test expects each to end in ERROR.
		server.createContext("/missing.mp3", ex -> respond(ex, 404, "text/plain", new byte[1]));
		server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=UTF-8", new byte[1]));
		// Sends part of the body, then waits for the test before sending the rest
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 selects chunked encoding, so the client cannot tell the body is
			// incomplete after the first 3000 bytes and waits for more.
			ex.sendResponseHeaders(200, 0);
			OutputStream out=ex.getResponseBody();
			out.write(AUDIO);
			// Flushing pushes the first half out, so the download can reach DOWNLOADING while the
			// handler is blocked below.
			out.flush();
			try {
				releaseSlow.await();
			}
			catch(InterruptedException e) {
				// Restores the interrupt flag that shutdownNow sets; the handler still tries to
				// write the second half afterwards.
				Thread.currentThread().interrupt();
			}
			out.write(AUDIO);
			out.close();
		});
		server.start();
		base="http://127.0.0.1:"+server.getAddress().getPort();
		
		// Created before any intent is sent, so deliverNext finds this instance in the map instead
		// of building another.
		service=createService();
	}
	
	@After
	public void tearDown() {
		// Released before the server stops, so a handler still waiting on the latch can return;
		// stop(0) then closes without delay.
		releaseSlow.countDown();
		server.stop(0);
		executor.shutdownNow();
	}
	
	@Test
	public void downloadWritesTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
		String uri=base+"/audio.mp3";
		// startService only records the intent; deliverNext hands it over, and the status reads
		// QUEUED straight afterwards.
		app.startService(cacheIntent(AudioCacheService.actionDownload).putExtra(FROM_URI, uri));
		deliverNext();
		assertEquals(CacheState.QUEUED, service.getStatus(uri));
		
		// Each round of runUntil delivers pending intents and idles the main looper until the
		// entry is marked DOWNLOADED.
		runUntil(() -> service.getStatus(uri)==CacheState.DOWNLOADED);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertEquals(1, count(AudioCacheService.broadcastDownloaded, FROM_URI, uri));
		
		// The same URI again is answered from the cache: one already-in-cache broadcast, and the
		// status becomes READY.
		app.startService(cacheIntent(AudioCacheService.actionDownload).putExtra(FROM_URI, uri));
		deliverNext();
		assertEquals(1, count(AudioCacheService.broadcastAlreadyInCache, FROM_URI, uri));
		assertEquals(CacheState.READY, service.getStatus(uri));
	}
	
	@Test
	public void notFoundAndHtmlAnswersEndInError() throws Exception {
		// Both URIs go to the same service; each count stays at 1 because the two URIs differ.
		for(String path : new String[] {"/missing.mp3", "/page.mp3"}) {
			String uri=base+path;
			app.startService(cacheIntent(AudioCacheService.actionDownload).putExtra(FROM_URI, uri));
			// No deliverNext comes first here; runUntil delivers the started intent itself.
			runUntil(() -> service.getStatus(uri)==CacheState.ERROR);
			assertFalse(new File(service.getFilePath(uri)).exists());
			// The error names the file it is about
			assertEquals(1, count(AudioCacheService.broadcastError, AudioCacheService.extraFile, uri));
		}
	}
	
	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		String uri=base+"/slow.mp3";
		app.startService(cacheIntent(AudioCacheService.actionDownload).putExtra(FROM_URI, uri));
		// Waits until the first half has arrived, while the server handler is still blocked on
		// releaseSlow.
		runUntil(() -> service.getStatus(uri)==CacheState.DOWNLOADING);
		
		service.cancelDownload(uri);
		// The cancel reaches the downloader while its download waits for the rest of the body
		deliverNext();
		// The rest of the body is released only after the cancel has been delivered, so the
		// downloader is still mid-transfer when it sees the cancel.
		releaseSlow.countDown();
		
		runUntil(() -> service.getStatus(uri)==CacheState.CANCELLED);
		// Neither the final file nor its .part file may remain after a cancel.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri)+".part").exists());
	}
	
	@Test
	public void deleteRemovesTheCachedFileEvenOffline() throws Exception {
		String uri=base+"/audio.mp3";
		app.startService(cacheIntent(AudioCacheService.actionDownload).putExtra(FROM_URI, uri));
		runUntil(() -> service.getStatus(uri)==CacheState.DOWNLOADED);
		File file=new File(service.getFilePath(uri));
		// With the active network set to null the device is offline before the delete is sent, yet
		// the delete must still remove the file.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		
		app.startService(cacheIntent(AudioCacheService.actionDelete).putExtra(FROM_URI, uri));
		// Waits on the deleted broadcast for this URI; the test then checks that the entry no
		// longer counts as cached.
		runUntil(() -> count(AudioCacheService.broadcastDeleted, FROM_URI, uri)==1);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void savedCacheLoadsBackAndAMissingFileLoadsEmpty() throws Exception {
		// No server answers this URI; the entry is filled in directly, so nothing is downloaded.
		String uri="http://127.0.0.1/track.mp3";
		service.setFilePath(uri, "/audio/track.mp3");
		service.setStatus(uri, CacheState.DOWNLOADED);
		service.setDownloadFlag(uri, true);
		
		app.startService(cacheIntent(AudioCacheService.actionSaveCache)
				.putExtra(AudioCacheService.extraFileName, "test_cache.dat"));
		runUntil(() -> count(AudioCacheService.broadcastSaved, AudioCacheService.extraFileName, "test_cache.dat")==1);
		
		// A new service, as after a restart, loads the file
		service.onDestroy();
		// Replaces the map entry, so the load intent below reaches the new instance, not the
		// destroyed one.
		service=createService();
		app.startService(cacheIntent(AudioCacheService.actionLoadCache)
				.putExtra(AudioCacheService.extraFileName, "test_cache.dat"));
		runUntil(() -> count(AudioCacheService.broadcastLoaded, AudioCacheService.extraFileName, "test_cache.dat")==1);
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		assertEquals("/audio/track.mp3", service.getFilePath(uri));
		assertTrue(service.getItem(uri).hasDownloadFlag());
		
		// The map crosses to the saver and from the loader as a parcel
		Parcel parcel=Parcel.obtain();
		((AudioCacheMap)service.cache).writeToParcel(parcel, 0);
		// Rewinds the parcel, so createFromParcel reads from the start of what writeToParcel
		// wrote.
		parcel.setDataPosition(0);
		AudioCacheMap copy=AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(CacheState.DOWNLOADED, copy.getStatus(uri));
		assertEquals("/audio/track.mp3", copy.getFilePath(uri));
		assertTrue(copy.getItem(uri).hasDownloadFlag());
		
		// requestLoad on the bound service saves the loaded file back, then loads the other one
		AudioCacheService bound=(AudioCacheService)((ServiceBinder)service.onBind(
				new Intent(app, AudioCacheService.class))).getService();
		bound.requestLoad("missing_cache.dat");
		runUntil(() -> count(AudioCacheService.broadcastLoaded, AudioCacheService.extraFileName, "missing_cache.dat")==1);
		// Counts accumulate over the whole test, so 2 means one save beyond the explicit save
		// earlier.
		assertEquals(2, count(AudioCacheService.broadcastSaved, AudioCacheService.extraFileName, "test_cache.dat"));
		// missing_cache.dat was never written, yet it still reports loaded, and the earlier entry
		// is gone from the map.
		assertFalse(service.hasItem(uri));
	}
	
	// -----------------------------------------------------------------------
	// The host
	// -----------------------------------------------------------------------
	
	private AudioCacheService createService() {
		AudioCacheService created=Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class.getName(), created);
		return created;
	}
	
	private Intent cacheIntent(String action) {
		return new Intent(action, null, app, AudioCacheService.class);
	}
	
	/** Hands the next started intent to its service; false when none is waiting. */
	@SuppressWarnings("unchecked")
	private boolean deliverNext() throws ClassNotFoundException {
		// Takes the next intent recorded by startService off the queue, so each intent is handed
		// over at most once.
		Intent intent=shadowOf(app).getNextStartedService();
		if(intent==null) {
			return false;
		}
		String className=intent.getComponent().getClassName();
		Service target=services.get(className);
		// A class not yet in the map is built with this intent and kept, so later intents for that
		// class reach the same instance.
		if(target==null) {
			target=Robolectric.buildService((Class<? extends Service>)Class.forName(className), intent)
					.create().get();
			services.put(className, target);
		}
		target.onStartCommand(intent, 0, ++startId);
		return true;
	}
	
	private void runUntil(BooleanSupplier done) throws Exception {
		long end=System.currentTimeMillis()+30000;
		while(!done.getAsBoolean()) {
			// Checked at the top of each round, so a condition that never holds fails with "timed
			// out" instead of hanging.
			assertTrue("timed out", System.currentTimeMillis()<end);
			// Drains every waiting intent, including any the service started itself, before the
			// looper is idled.
			while(deliverNext()) {
			}
			// Results posted to the main looper run only when it is idled; the sleep gives the
			// service's own threads time to work.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
	
	private int count(String action, String extra, String value) {
		int count=0;
		// The broadcast list is never cleared in this class, so a count covers everything sent
		// since the test began.
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			if(action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
				count++;
			}
		}
		return count;
	}
	
	private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Sends the exact body length, unlike the chunked reply from the slow handler.
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out=exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
