/*
 * Turns AudioService broadcasts into updates of the Audio43471 controls; the activity registers it
 * in onStart for five actions. Every update requires isPlayingCurrentPlaylist, so news about
 * another playlist leaves this screen alone. State changes set the buttons, seek bar, time label,
 * loading indicator and title, then redraw the list; position broadcasts move the seek bar, and
 * now-playing and error texts go to the title. It writes directly into the activity's
 * package-visible fields.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver
{
    // ===========================================================
    // Fields
    // ===========================================================

    final Audio43471 activity;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AudioServiceReceiver(Audio43471 activity)
    {
        super();

        // Kept so each broadcast can reach the screen's fields and methods.
        this.activity = activity;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Checked once for all actions. It is false while the activity's service or playlist is
        // null, so nothing here runs before binding.
        if (activity.isPlayingCurrentPlaylist())
        {
            if ("com.valsavan.quraan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.valsavan.quraan.extra.STATE");
                // The STATE extra must name a PlayerState constant; valueOf throws for anything
                // else.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing for the buttons, so Pause shows
                        // while the track loads, and the position resets to 0:00.
                        activity.updatePlayPauseButtons(true);

                        if (activity.loadingIndicator != null && activity.timeCurrent != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // refreshPlaybackUi picks up the new duration and starts the position
                        // updater.
                        activity.refreshPlaybackUi();

                        activity.updatePlayPauseButtons(true);

                        if (activity.loadingIndicator != null && activity.timeCurrent != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        activity.updatePlayPauseButtons(false);

                        if (activity.loadingIndicator != null)
                        {
                            // Paused is the one state that starts the loading indicator; the other
                            // states stop it and show the current time label again.
                            activity.loadingIndicator.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // onStop clears the seek bar reference, so it is looked up again here.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.loadingIndicator != null && activity.timeCurrent != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws the list, so row markers follow the player.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valsavan.quraan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0, for example resetting the label
                    // to "0:00".
                    int seekPosition = intent.getIntExtra("com.valsavan.quraan.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(seekPosition);
                    String seekPositionText = TimeFormatter.format(seekPosition);
                    activity.setCurrentTime(seekPositionText);
                }
            }
            else if ("com.valsavan.quraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.valsavan.quraan.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the player is stopped,
                // and the title is not no_track, becomes "", so a stopped player keeps a blank
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null &&
                activity.audioService.getState() == PlayerState.Stopped &&
                activity.statusText != null &&
                !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.valsavan.quraan.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.valsavan.quraan.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
