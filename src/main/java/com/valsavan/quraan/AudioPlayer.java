package com.valsavan.quraan;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService. One is made for each track, so it knows whether its source is
 * a live stream, which has no position to seek to.
 */
class AudioPlayer extends MediaPlayer {
	
	private final boolean liveStream;
	
	AudioPlayer(boolean liveStream) {
		super();
		
		this.liveStream = liveStream;
	}
	
	final boolean supports(PlaybackFeature feature) {
		switch (feature) {
		case SEEK_TO:
			return !liveStream;
		default:
			return true;
		}
	}
}
