package com.valsavan.quraan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, one MediaPlayer per track. The screens bind to it to hand over
 * their playlist and read its state, and drive it with start intents carrying the actions that
 * the get...Action methods return. Every change is broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, POSITION_CHANGED, ERROR) for the screens' receivers. While a track plays, an
 * ongoing notification shows its title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private static final String NOTIFICATION_CHANNEL = "com.valsavan.quraan.audio";
	
	PlayerState playerState = PlayerState.Stopped;
	AudioFocusState focusState = AudioFocusState.Unfocused;
	AudioFocusHelper focus;
	/** Null while stopped; a new player is made for each track. */
	AudioPlayer player;
	
	private Playlist playlist;
	/** The track in the player, or the last one played; null before the first. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoplay;
	
	// -----------------------------------------------------------------------
	// Service lifecycle
	// -----------------------------------------------------------------------
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		focus = new AudioFocusHelper(this);
	}
	
	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		hideNotification();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
		{
			// A null intent starts nothing.
			return Service.START_NOT_STICKY;
		}

		String action = intent.getAction();

		if ("com.valsavan.quraan.audio.action.PLAY".equals(action))
		{
			play(intent);
		}
		else if ("com.valsavan.quraan.audio.action.PAUSE".equals(action))
		{
			pause(true);
		}
		else if ("com.valsavan.quraan.audio.action.SKIP".equals(action))
		{
			skip();
		}
		else if ("com.valsavan.quraan.audio.action.STOP".equals(action))
		{
			stop();
		}
		else if ("com.valsavan.quraan.audio.action.REWIND".equals(action))
		{
			rewind();
		}
		else if ("com.valsavan.quraan.audio.action.URL".equals(action))
		{
			playUrl(intent);
		}
		else if ("com.valsavan.quraan.audio.action.PAUSE_IF_PLAYING".equals(action))
		{
			pauseIfPlaying();
		}
		else if ("com.valsavan.quraan.audio.action.PLAY_IF_PAUSED".equals(action))
		{
			playIfPaused(intent);
		}
		
		// Unknown actions are ignored, and the service is not recreated if the system kills it.
		return Service.START_NOT_STICKY;
	}
	
	// -----------------------------------------------------------------------
	// Actions
	// -----------------------------------------------------------------------
	
	public String getPlayAction() {
		return "com.valsavan.quraan.audio.action.PLAY";
	}
	
	public String getPauseAction() {
		return "com.valsavan.quraan.audio.action.PAUSE";
	}
	
	public String getStopAction() {
		return "com.valsavan.quraan.audio.action.STOP";
	}
	
	public String getSkipAction() {
		return "com.valsavan.quraan.audio.action.SKIP";
	}
	
	public String getRewindAction() {
		return "com.valsavan.quraan.audio.action.REWIND";
	}
	
	/**
	 * Plays the playlist's track at TRACK_INDEX (by default the current one, or the
	 * first of the play order when there is none). The track already in
	 * the player is resumed when paused and left alone when preparing or playing.
	 */
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra("com.valsavan.quraan.extra.TRACK_INDEX",
				playlist.getCurrentIndex());
		// With no current track yet, playing starts at the first track of the play order.
		if (index == -1 && playlist.moveToNext(AdvanceReason.MANUAL)) {
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (AudioItem.isSame(item, currentItem) && playerState != PlayerState.Stopped) {
			if (playerState == PlayerState.Paused) {
				resume();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		playItem(item);
	}
	
	/**
	 * @param abandonFocus false when the focus is already lost
	 */
	void pause(boolean abandonFocus) {
		if (playerState == PlayerState.Playing) {
			player.pause();
			if (abandonFocus) {
				abandonAudioFocus();
			}
			hideNotification();
			setPlayerState(PlayerState.Paused);
			onPaused();
		}
	}
	
	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
		}
	}
	
	/**
	 * Resumes the paused track, which may be a URL's sound outside the playlist; an intent that
	 * names a TRACK_INDEX plays that track.
	 */
	void playIfPaused(Intent intent) {
		if (isPaused()) {
			if (intent.hasExtra("com.valsavan.quraan.extra.TRACK_INDEX")) {
				play(intent);
			} else {
				resume();
			}
		}
	}
	
	void skip() {
		if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
			playItem(playlist.getCurrentItem());
		}
	}
	
	void rewind() {
		if (playlist != null && playlist.moveToPrevious()) {
			playItem(playlist.getCurrentItem());
		}
	}
	
	void stop() {
		releasePlayer();
		abandonAudioFocus();
		hideNotification();
		setPlayerState(PlayerState.Stopped);
		stopSelf();
	}
	
	/**
	 * Plays the intent's data URI as a remote file outside the playlist.
	 */
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String url = uri.toString();
			playItem(new AudioItem(url, url, "", TrackType.URL, "", "", ""));
		}
	}
	
	public void seekTo(int position) {
		if (isPrepared() && player.supports(PlaybackFeature.SEEK_TO)) {
			player.seekTo(position);
			onPositionChanged(currentItem.getUri(), position);
			
			Intent intent = new Intent("com.valsavan.quraan.broadcast.POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valsavan.quraan.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}
	
	// -----------------------------------------------------------------------
	// The player
	// -----------------------------------------------------------------------
	
	/**
	 * Names the track first, so a receiver of Preparing already reads its title, then prepares it
	 * in a new player. Assets are read from the playlist's folder.
	 */
	private void playItem(AudioItem item) {
		releasePlayer();
		currentItem = item;
		setNowPlayingText(getCurrentTitle());
		
		Intent intent = new Intent("com.valsavan.quraan.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
		
		setPlayerState(PlayerState.Preparing);
		player = new AudioPlayer(item.getType().isLiveStream());
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(
						playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.getUri());
			}
		} catch (IOException e) {
			fail();
			return;
		}
		onSourceSet(item.getUri());
		if (item.isRemote()) {
			onBufferingStarted();
		}
		player.prepareAsync();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (currentItem.isRemote()) {
			onBufferingEnded();
		}
		// As in SoundboardService: Playing is set before the notification and the start.
		setPlayerState(PlayerState.Playing);
		showNotification(getCurrentTitle()
				+ " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}
	
	/**
	 * At a track's end the playlist moves on under its repeat mode and play order; a track from
	 * outside the playlist, or the end of the playlist, stops the service.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())
				&& playlist.moveToNext(AdvanceReason.AUTOMATIC)) {
			playItem(playlist.getCurrentItem());
		} else {
			stop();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}
	
	/**
	 * Stops, then sends ERROR, so the message is not cleared by the Stopped state.
	 */
	private void fail() {
		stop();
		Intent intent = new Intent("com.valsavan.quraan.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valsavan.quraan.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getCurrentTitle()));
		sendBroadcast(intent);
	}
	
	void startPlayback() {
		requestAudioFocus();
		player.start();
	}
	
	private void resume() {
		setPlayerState(PlayerState.Playing);
		showNotification(getCurrentTitle()
				+ " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
		onResumed();
	}
	
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	void requestAudioFocus() {
		if (focusState != AudioFocusState.Focused &&
				focus != null && focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
		{
			focusState = AudioFocusState.Focused;
		}
	}
	
	private void abandonAudioFocus() {
		if (focusState == AudioFocusState.Focused && focus != null) {
			focus.abandonFocus();
		}
		focusState = AudioFocusState.Unfocused;
	}
	
	// -----------------------------------------------------------------------
	// State and broadcasts
	// -----------------------------------------------------------------------
	
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		
		Intent intent = new Intent("com.valsavan.quraan.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valsavan.quraan.extra.STATE", state.name());
		intent.putExtra("com.valsavan.quraan.extra.PLAYER_TYPE", getPlayerType());
		sendBroadcast(intent);
	}
	
	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		
		Intent intent = new Intent("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}
	
	void showNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_launcher_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		manager.notify(getNotificationType(), builder.getNotification());
	}
	
	private void hideNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(getNotificationType());
	}
	
	/** Sent as PLAYER_TYPE with every state change. */
	int getPlayerType() {
		return 0;
	}
	
	/** The id of the playing notification. */
	int getNotificationType() {
		return 1;
	}
	
	// -----------------------------------------------------------------------
	// Hooks for subclasses
	// -----------------------------------------------------------------------
	
	/** A remote track starts to load. */
	protected void onBufferingStarted() {
	}
	
	/** A remote track has loaded enough to play. */
	protected void onBufferingEnded() {
	}
	
	protected void onPaused() {
	}
	
	protected void onResumed() {
	}
	
	protected void onPositionChanged(String contentId, long position) {
	}
	
	protected void onSourceSet(String contentId) {
	}
	
	// -----------------------------------------------------------------------
	// What the screens read and set
	// -----------------------------------------------------------------------
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
	
	/**
	 * Takes up the playlist set last: a track in the player that is not itself in this playlist
	 * becomes the playlist's own item when the playlist's current track has its uri, and the
	 * playlist carries the player's state.
	 */
	public void syncPlaylist() {
		if (playlist != null) {
			AudioItem item = playlist.getCurrentItem();
			if (currentItem != null && item != null && playlist.indexOf(currentItem) == -1
					&& currentItem.getUri().equals(item.getUri())) {
				currentItem = item;
			}
			playlist.setPlayerState(playerState);
		}
	}
	
	public AudioItem getCurrentItem() {
		return currentItem;
	}
	
	String getCurrentTitle() {
		return currentItem != null ? currentItem.getTitle() : "";
	}
	
	public String getNowPlayingText() {
		return nowPlayingText;
	}
	
	public PlayerState getState() {
		return playerState;
	}
	
	/** 0 unless a track is prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}
	
	/** -1 unless a track is prepared (and for a live stream). */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}
	
	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}
	
	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}
	
	public PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
	}
	
	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}
	
	public boolean isAutoplayEnabled() {
		return autoplay;
	}
	
	public boolean needsAutoplay() {
		return autoplay && isIdle();
	}
	
	/** A track is in the player, ready to play or playing. */
	public boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}
	
	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}
	
	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}
	
	public boolean isPreparing() {
		return playerState == PlayerState.Preparing;
	}
	
	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}
	
	/** Stopped with no track played yet. */
	public boolean isIdle() {
		return playerState == PlayerState.Stopped && currentItem == null;
	}
	
	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}
	
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}
}
