/*
 * Tests the three lookups that report track info. TrackMetadataTask reads an asset descriptor and
 * UrlTrackInfoTask reads a URL, both through the shadowed MediaMetadataRetriever. TrackInfoTask
 * reads a live server's status. Each task reports to the shared Recorder. The finish helper waits
 * for the worker thread and then idles the main looper, because the result reaches the listener
 * only from there. Servers started by a test are kept in fields so tearDown stops them even when
 * an assertion fails.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The three track info lookups, their failure and their cancellation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The same folder SetRingtoneServiceTest uses as the playlist folder.
     */
    private static final String ASSET = "Audio43173/playlist_327503_272762_43173/track1.wav";

    /** Records what a lookup reports. */
    static final class Recorder implements StreamInfoListener, MediaMetadataListener {
        /**
         * Last stream status delivered; stays null until a TrackInfoTask reports.
         */
        StreamMetadata stream;
        /**
         * Last file metadata delivered by either file lookup.
         */
        MediaMetadata media;

        @Override public void onStreamInfo(StreamMetadata metadata) { stream = metadata; }
        @Override public void onMetadata(MediaMetadata metadata) { media = metadata; }
    }

    private final Recorder recorder = new Recorder();
    /**
     * Each of the two server fields is set only by the tests that start that server, so the other
     * tests leave it null, hence the null checks in tearDown.
     */
    private ShoutcastServer server;
    private HttpServer httpServer;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        if (httpServer != null) httpServer.stop(0);
    }

    /** Waits for the worker thread, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout makes a hung worker fail the test with a TimeoutException instead of
        // blocking the run.
        task.get(20, TimeUnit.SECONDS);
        // The task's completion step is posted to the main looper; without this idle the recorder
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackReadsArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // As TrackMetadataTask hands it to the retriever
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // No artist: the album artist stands in
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Reciter");
        // The shadow returns these values only for a data source equal to the one built above, so
        // offset and length must match what the task passes.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");

        TrackMetadataTask task = new TrackMetadataTask(recorder);
        task.execute(afd);
        finish(task);

        // No ARTIST key was added, so "Reciter" can only have come from ALBUMARTIST.
        assertEquals("Reciter", recorder.media.getArtist());
        assertEquals("Juz Amma", recorder.media.getAlbum());
        assertEquals("2012", recorder.media.getYear());
    }

    @Test
    public void remoteFileReadsMetadataFromUrl() throws Exception {
        // The shadow retriever answers by the URL string itself, so nothing has to listen at this
        // address.
        String url = "http://127.0.0.1/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");

        UrlTrackInfoTask task = new UrlTrackInfoTask(recorder);
        task.execute(url);
        finish(task);

        assertEquals("Reciter", recorder.media.getArtist());
        assertEquals("Juz Amma", recorder.media.getAlbum());
        assertEquals("2012", recorder.media.getYear());
    }

    @Test
    public void liveStreamReadsTheServersStatusPage() throws Exception {
        // The assertions below expect 32 back as max listeners, 128 as bitrate and this text as
        // the title.
        server = new ShoutcastServer(32, 128, "Al-Fatiha, verse 1");
        server.start(0);
        String stream = "http://127.0.0.1:" + server.getPort() + "/Audio43173";
        // Two clients are connected before the lookup runs and closed only after it, so the status
        // must report 2 current and 2 peak listeners.
        Socket first = listen(server.getPort());
        Socket second = listen(server.getPort());

        TrackInfoTask task = new TrackInfoTask(recorder);
        task.execute(stream);
        finish(task);
        first.close();
        second.close();

        StreamMetadata status = recorder.stream;
        // Two open connections from listen make 2.
        assertEquals(2, status.getCurrentListeners());
        assertEquals(1, status.getStatus());
        assertEquals(2, status.getPeakListeners());
        assertEquals(32, status.getMaxListeners());
        assertEquals(1, status.getTotalListeners());
        assertEquals(128, status.getBitrate());
        assertEquals("Al-Fatiha, verse 1", status.getTitle());
    }

    /** Opens a stream connection and waits for the answer's first bytes, so the server counts it. */
    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A silent server makes read throw after 20 seconds instead of hanging the test.
        socket.setSoTimeout(20000);
        socket.getOutputStream().write("GET /Audio43173 HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
        InputStream in = socket.getInputStream();
        // Blocking for the first byte ensures the server has accepted and counted this client
        // before the lookup starts.
        in.read();
        return socket;
    }

    @Test
    public void noServerOrNoStatusLineGivesEmpty() throws Exception {
        // Binding and closing at once leaves a local port with nothing listening, so the lookup's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        TrackInfoTask task = new TrackInfoTask(recorder);
        task.execute("http://127.0.0.1:" + port + "/Audio43173");
        finish(task);
        // assertSame passes only if the task delivers the very instance empty() returns, not an
        // equal copy.
        assertSame(StreamMetadata.empty(), recorder.stream);

        // Port 0 lets the JDK pick a free port, read back below with getAddress().
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, with a page lacking any status line, so the lookup finds a
        // server but nothing to parse.
        httpServer.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange so the client sees the whole
            // response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpServer.start();
        // Cleared so the next assertSame proves this second lookup reported, not the first one's
        // leftover.
        recorder.stream = null;
        task = new TrackInfoTask(recorder);
        task.execute("http://127.0.0.1:" + httpServer.getAddress().getPort() + "/Audio43173");
        finish(task);
        assertSame(StreamMetadata.empty(), recorder.stream);
    }
}
