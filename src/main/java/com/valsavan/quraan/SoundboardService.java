/*
 * Runs soundboard playback on the shared AudioService base, supplying its own intent action
 * strings and type codes and leaving the buffering, pause, resume, position and source hooks
 * empty. onStartCommand dispatches incoming intents by action to the base playback methods. Once
 * the player is prepared the state becomes Playing, a notification is posted and playback starts.
 * Audio focus is requested as transient with ducking.
 */
package com.valsavan.quraan;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	

	@Override
	final int getPlayerType(){
		return 1;
	}
	
	@Override
	final int getNotificationType()
	{
		return 2;
	}
	
	@Override
	protected final void onBufferingStarted()
	{
		
	}

	@Override
	protected final void onBufferingEnded()
	{
		
	}

	@Override
	public final String getPlayAction(){
		return "com.valsavan.quraan.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction(){
		return "com.valsavan.quraan.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction(){
		return "com.valsavan.quraan.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction(){
		return "com.valsavan.quraan.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction(){
		return "com.valsavan.quraan.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onPaused()
	{
	}
	
	@Override
	protected final void onResumed()
	{
	}
	
	@Override
	protected final void onPositionChanged(String contentId, long position)
	{
	}
	
	@Override
	protected final void onSourceSet(String contentId)
	{
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		
		setPlayerState(PlayerState.Playing);
		// The notification text is the current title followed by the localized playing label in
		// parentheses.
		String notification = getCurrentTitle() 
				+ " (" + getString(R.string.audio_notification_playing) +")";
		showNotification(notification);
		startPlayback();
	}
	
	@Override
	final void requestAudioFocus(){
		// Skips the request when focus is already held or there is no focus helper; the state
		// changes only if the request succeeds.
		if (focusState != AudioFocusState.Focused && 
				focus != null && focus.requestFocus(
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
		{
			focusState = AudioFocusState.Focused;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
		{
			// A null intent does nothing; START_NOT_STICKY asks the system not to recreate the
			// service after it is killed.
			return Service.START_NOT_STICKY;
		}

		String action = intent.getAction( );

		if ("com.valsavan.quraan.soundboard.action.PLAY".equals(action))
		{
			play(intent);
		}
		else if ("com.valsavan.quraan.soundboard.action.PAUSE".equals(action))
		{
			pause(true);
		}
		else if ("com.valsavan.quraan.soundboard.action.SKIP".equals(action))
		{
			skip();
		}
		else if ("com.valsavan.quraan.soundboard.action.STOP".equals(action))
		{
			stop();
		}
		else if ("com.valsavan.quraan.soundboard.action.REWIND".equals(action))
		{
			rewind();
		}
		else if ("com.valsavan.quraan.soundboard.action.URL".equals(action))
		{
			// The URL action and the two conditional actions have no matching getter above, so
			// their strings appear only here.
			playUrl(intent);
		}
		
		else if ("com.valsavan.quraan.soundboard.action.PAUSE_IF_PLAYING".equals(action))
		{
			pauseIfPlaying();
		}
		else if ("com.valsavan.quraan.soundboard.action.PLAY_IF_PAUSED".equals(action))
		{
			playIfPaused(intent);
		}
		
		// Actions that match none of the branches fall through to here and are ignored.
		return Service.START_NOT_STICKY;
	
	}

	@Override
	final void play(Intent intent)
	{
		// restart the current sound from the beginning when play is requested again
		if (playerState == PlayerState.Playing && player != null &&player.supports(
				PlaybackFeature.SEEK_TO))
		{
			player.seekTo(0);
		}
		super.play(intent);
	}
}
