/*
 * Turns the audio service's broadcasts into updates of the Audio43469 screen that created it. It
 * calls that screen's package-private view helpers and reads its audioService, seekBar and
 * statusText fields. Audio43469 registers it in onStart for the state, position, now-playing text,
 * track and error actions, and unregisters it in onStop. A broadcast is acted on only when the
 * screen's playlist is the one the service currently holds, so a screen whose list is not being
 * played keeps its controls as they are.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio43469$AudioServiceReceiver extends BroadcastReceiver {
    final Audio43469 activity;

    public Audio43469$AudioServiceReceiver(Audio43469 audio43469)
    {
        super();
        activity = audio43469;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while the service is unbound or the screen has no
        // playlist, and the broadcast is then dropped.
        boolean playlistsMatch = activity.isPlayingThisPlaylist();
        if (playlistsMatch) {
            if ("com.valsavan.quraan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valsavan.quraan.extra.STATE");
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name PlayerState lacks; neither is caught here.
                switch (PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while the track is still being
                        // prepared, before playback starts.
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        // Progress and elapsed time start again from zero for the new track; the
                        // bar is touched only if the screen has already looked it up.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.showCurrentTime();
                        // On stop the title is cleared unless it currently reads the no_track
                        // text, so that message stays visible instead of going blank.
                        if (activity.statusText != null && !activity.statusText
                                .equals(
                                        activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Paused is the only state here that starts loadingIndicator; Preparing,
                        // Stopped and Playing all stop it through showCurrentTime.
                        activity.blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // Each STATE_CHANGED broadcast ends by redrawing the list rows, whichever state
                // arrived, including states that reach default.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.valsavan.quraan.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to its start
                    // and sets the time text to TimeFormatter's form of 0.
                    int seekPosition = intent.getIntExtra("com.valsavan.quraan.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String infoText = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string. Non-empty text that arrives while
                // the service is Stopped is blanked unless the title already reads no_track,
                // matching the Stopped branch above.
                if (infoText == null || infoText.length() == 0) {
                    infoText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null && !activity.statusText
                        .equals(
                                activity.getString(R.string.no_track))) {
                    infoText = "";
                }
                activity.setTrackTitle(infoText);
            } else if ("com.valsavan.quraan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valsavan.quraan.broadcast.ERROR".equals(action)) {
                String errorText = intent
                        .getStringExtra("com.valsavan.quraan.extra.ERROR_MESSAGE");
                // A missing ERROR_MESSAGE leaves the current title unchanged.
                if (errorText != null) {
                    activity.setTrackTitle(errorText);
                }
            }
        }
    }
}
