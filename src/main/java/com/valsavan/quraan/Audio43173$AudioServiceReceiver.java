/*
 * Updates the player screen from the audio service's broadcasts, but only while the service holds
 * the same playlist as the activity. A state change sets the play and pause buttons, seek bar,
 * time display and track title, then redraws the list. Position, now-playing text and error
 * broadcasts each update a single view. The receiver reads and writes the activity's
 * package-visible fields (audioService, seekBar, statusText) directly. It therefore depends on the
 * activity's service connection having set audioService before most branches can act.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio43173$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views are changed; set once by the constructor when onStart registers this
     * receiver.
     */
    final Audio43173 activity;

    public Audio43173$AudioServiceReceiver(Audio43173 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action, errors included, is dropped unless isPlaylistPlaying is true, which needs
        // a bound service, a local playlist and the service holding that same playlist.
        if (this.activity.isPlaylistPlaying()) {
            if ("com.valsavan.quraan.broadcast.STATE_CHANGED".equals(action)) {
                // Respond to updated player state.
                String stateName = intent.getStringExtra("com.valsavan.quraan.extra.STATE");
                // valueOf throws IllegalArgumentException when the extra is missing or is not the
                // name of a PlayerState constant, so the sender must always put a valid name.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // The title is read from the service only when it is bound; the seek bar
                        // and time are reset to zero for the track being prepared.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.showCurrentTime();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.showCurrentTime();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so that placeholder stays visible after a stop.
                        if (this.activity.statusText != null &&
                                !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.showCurrentTime();
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.blinkCurrentTime();
                        break;
                    default:
                        break;
                }

                // Redrawing every row lets the list's marker for the current track follow the new
                // state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.valsavan.quraan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (this.activity.seekBar != null) {
                        // The position uses the same unit as the seek bar maximum that
                        // updateSeekBar takes from getDuration; a missing extra gives 0, shown as
                        // "0:00".
                        int currentPosition = intent.getIntExtra(
                                "com.valsavan.quraan.extra.SEEK_POSITION", 0);
                        this.activity.seekBar.setProgress(currentPosition);
                        this.activity.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String displayText = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text falls back to the no-track string. Non-empty text is
                    // blanked while the service is stopped and the shown title is not the
                    // placeholder, matching the Stopped case above.
                    if (displayText == null || displayText.length() == 0) {
                        displayText = this.activity.getString(R.string.no_track);
                    } else if (this.activity.audioService != null &&
                            this.activity.audioService.getState() ==
                                    PlayerState.Stopped &&
                            this.activity.statusText != null &&
                            !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        displayText = "";
                    }
                    this.activity.setTrackTitle(displayText);
                } else if (!"com.valsavan.quraan.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.valsavan.quraan.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra(
                                "com.valsavan.quraan.extra.ERROR_MESSAGE");
                        // An error broadcast without a message leaves the current title unchanged.
                        if (errorMessage != null) {
                            this.activity.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
}
