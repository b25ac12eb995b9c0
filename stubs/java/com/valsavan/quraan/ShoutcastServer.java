/*
 * Stand-in for a SHOUTcast radio server, for runs and tests of live streams: a status page and a
 * silent stream, served on 127.0.0.1 only.
 */
package com.valsavan.quraan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast radio server, for runs and tests of live streams. Listens on
 * 127.0.0.1 only. GET /7.html answers the status line computed from its own state
 * (CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE);
 * any other path is the stream: silent MP3 frames at the configured bitrate, sent at playing
 * speed for as long as the listener stays connected.
 */
public final class ShoutcastServer {
	/** MPEG-1 Layer III bitrates (kbit/s), in the order of the frame header's bitrate index 1..14. */
	private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	
	/** One MP3 frame holds 1152 samples: 26 ms at 44.1 kHz. */
	private static final long FRAME_MILLIS = 26;
	
	private final int maxListeners;
	private final int bitrate;
	private final byte[] frame;
	private final String songTitle;
	
	/** The open stream connections. */
	private final List<Socket> listeners = new ArrayList<Socket>();
	private int peakListeners;
	
	private ServerSocket serverSocket;
	
	/**
	 * @param maxListeners the maximum the status page reports
	 * @param bitrate the stream's bitrate in kbit/s, one of the MPEG-1 Layer III bitrates
	 * @param songTitle the title of the song playing
	 */
	public ShoutcastServer(int maxListeners, int bitrate, String songTitle) {
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		
		// A silent frame: the header (MPEG-1 Layer III, no CRC, 44.1 kHz, joint stereo), then zeros
		int index = Arrays.binarySearch(BITRATES, bitrate) + 1;
		if (index <= 0) {
			throw new IllegalArgumentException("Not an MP3 bitrate: " + bitrate);
		}
		this.frame = new byte[144000 * bitrate / 44100];
		this.frame[0] = (byte) 0xFF;
		this.frame[1] = (byte) 0xFB;
		this.frame[2] = (byte) (index << 4);
		this.frame[3] = (byte) 0x64;
	}
	
	/** Starts listening on 127.0.0.1 at the given port (0 = any free port). */
	public void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "ShoutcastServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}
	
	/** The port the server listens on. */
	public int getPort() {
		return serverSocket.getLocalPort();
	}
	
	/** Closes the server socket and every listener's connection. */
	public void stop() throws IOException {
		serverSocket.close();
		synchronized (listeners) {
			for (Socket socket : listeners) {
				socket.close();
			}
		}
	}
	
	private void accept() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				Thread handler = new Thread(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				}, "ShoutcastServer connection");
				handler.setDaemon(true);
				handler.start();
			}
		}
		catch (IOException exception) {
			// Closed by stop()
		}
	}
	
	private void handle(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			String line;
			do {
				line = reader.readLine();
			} while (line != null && line.length() > 0);
			
			String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
			OutputStream out = socket.getOutputStream();
			if (request.length >= 2 && "/7.html".equals(request[1])) {
				byte[] body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ status() + "</body></html>").getBytes("UTF-8");
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
						+ "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
			}
			else {
				stream(socket, out);
			}
		}
		catch (IOException exception) {
			// The client went away
		}
		finally {
			try {
				socket.close();
			}
			catch (IOException exception) {
				// Already closed
			}
		}
	}
	
	/** Sends silent frames until the listener disconnects, counting it while connected. */
	private void stream(Socket socket, OutputStream out) throws IOException {
		synchronized (listeners) {
			listeners.add(socket);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in radio\r\nicy-br: "
					+ bitrate + "\r\n\r\n").getBytes("ISO-8859-1"));
			while (true) {
				out.write(frame);
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		}
		catch (InterruptedException exception) {
			// Stop streaming
		}
		finally {
			synchronized (listeners) {
				listeners.remove(socket);
			}
		}
	}
	
	/** CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
	private String status() {
		synchronized (listeners) {
			Set<InetAddress> unique = new HashSet<InetAddress>();
			for (Socket socket : listeners) {
				unique.add(socket.getInetAddress());
			}
			return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size()
					+ "," + bitrate + "," + songTitle;
		}
	}
}
