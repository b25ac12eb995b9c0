package com.valsavan.quraan;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for AudioService. When another app takes the focus for
 * good or for a while, the service is told it no longer holds it and pauses; a loss that only
 * asks for ducking is left to the system.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	
	private final AudioService service;
	private final AudioManager audioManager;
	
	AudioFocusHelper(AudioService service) {
		super();
		
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * @param focusGain one of the AudioManager.AUDIOFOCUS_GAIN constants
	 * @return true when the focus was granted
	 */
	final boolean requestFocus(int focusGain) {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	final void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			service.focusState = AudioFocusState.Unfocused;
			service.pauseIfPlaying();
		}
	}
}
