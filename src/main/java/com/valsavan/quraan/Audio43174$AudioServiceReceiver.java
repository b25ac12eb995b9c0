/*
 * Turns broadcasts from the audio service into updates on the Audio43174 screen. An intent is
 * acted on only while the service plays the activity's own playlist. Its action string then picks
 * a branch. State changes switch the play and pause buttons, reset or refresh the seek bar and
 * time, and redraw the list. Position changes move the seek bar and the time text. Now-playing
 * text and error messages go to the track title. Every view is read from the activity's fields and
 * null-checked, because the activity clears some of them in onStop.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio43174$AudioServiceReceiver extends BroadcastReceiver {

  final Audio43174 activity;

  public Audio43174$AudioServiceReceiver(Audio43174 audioActivity) {
    super();
    activity = audioActivity;
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String action = intent.getAction();

    // Broadcasts that arrive while the service holds some other playlist are dropped here, so
    // nothing below changes this screen for them.
    if (activity.isPlayingPlaylist()) {
      if ("com.valsavan.quraan.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateStr = intent.getStringExtra("com.valsavan.quraan.extra.STATE");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the STATE extra is missing.
        PlayerState playerState = PlayerState.valueOf(playerStateStr);
        switch (playerState) {
        // Preparing shows the service's now-playing text, shows the pause button, and resets the
        // bar and the time to zero while the new track loads.
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          activity.updatePlayPauseButtons(true);
          if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
            activity.loadingIndicator.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          break;
        case Playing:
          // refreshPlaybackUi reads the duration and position from the service and, when it is
          // playing, schedules the one-second seek-bar update.
          activity.refreshPlaybackUi();
          activity.updatePlayPauseButtons(true);
          if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
            activity.loadingIndicator.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          activity.updatePlayPauseButtons(false);
          if (activity.loadingIndicator != null) {
            // Starts the indicator that blinks the current time while paused.
            activity.loadingIndicator.start();
          }
          break;
        case Stopped:
          // onStop sets seekBar to null, so the view is looked up again before it is reset to
          // zero.
          if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          }
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          activity.updatePlayPauseButtons(false);
          if ((activity.loadingIndicator != null) && (activity.currentTimeView != null)) {
            activity.loadingIndicator.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
          }
          // The title is cleared only when it shows real text; a null title or the no-track string
          // is left as it is.
          if ((activity.statusText == null) || (activity.statusText.equals(activity.getString(R.string.no_track)))) {
            // do nothing
          }
          else {
            activity.setTrackTitle("");
          }
          break;
        default:
          break;
        }
        // The list is redrawn after every state change, including unknown states, so the rows show
        // the new player state.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.valsavan.quraan.broadcast.POSITION_CHANGED".equals(action)) {
        if (activity.seekBar != null) {
          // The position defaults to 0 when the extra is missing, and the same value drives both
          // the bar and the formatted time.
          int position = intent.getIntExtra("com.valsavan.quraan.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          String timeStr = TimeFormatter.format(position);
          activity.setCurrentTime(timeStr);
        }
      }
      else if ("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes the no-track string. If the service is Stopped and the
        // title already shows something other than no-track, the new text is replaced by an empty
        // string.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = activity.getString(R.string.no_track);
        } 
        else {
          if (activity.audioService != null) {
            PlayerState playerState = activity.audioService.getState();
            if (playerState == PlayerState.Stopped) {
              if ((activity.statusText != null) && ! (activity.statusText.equals(activity.getString(R.string.no_track)))) {
                nowPlaying = "";
              }
            }
          }
        }
        activity.setTrackTitle(nowPlaying);
      }
      else if ("com.valsavan.quraan.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.valsavan.quraan.broadcast.ERROR".equals(action)) {
        // The error text replaces the track title; a broadcast without a message leaves the title
        // unchanged.
        String errMessage = intent.getStringExtra("com.valsavan.quraan.extra.ERROR_MESSAGE");
        if (errMessage != null) {
          activity.setTrackTitle(errMessage);
        }
      }
    }
  }
}
