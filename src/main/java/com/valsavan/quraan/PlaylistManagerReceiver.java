/*
 * Reacts to Audio43471_PlaylistManager broadcasts for the Audio43471 screen. A loaded or expanded
 * result becomes the screen's playlist: the stored modes are applied, it is synced into the audio
 * service, the list is rebound and the indicators are updated. A loaded result is also saved back
 * and the playback controls are refreshed. "Not loaded" triggers an expansion, and an expansion
 * error hides the refresh spinner; other registered actions leave the screen unchanged.
 */
package com.valsavan.quraan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    // ===========================================================
    // Fields
    // ===========================================================

    final Audio43471 activity;

    // ===========================================================
    // Constructors
    // ===========================================================

    public PlaylistManagerReceiver(Audio43471 activity)
    {
        super();

        // The screen whose playlist, service and views the handlers update.
        this.activity = activity;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced, so it compares the service with the
            // old screen playlist. It is true when the service has no playlist or is on that same
            // playlist.
            boolean syncPlayer = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes are read from preferences so the delivered playlist takes the user's current
            // shuffle and repeat choices.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getPlaylistMode();
            // The result comes through the manager's static slot, not the intent; a null there
            // leaves the screen as it was.
            Playlist loadedPlaylist = Audio43471_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);

                // Sync the player's playlist with the loaded one
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Saved back through the manager so the stored file reflects the modes applied
                // above.
                activity.savePlaylist();

                // A service that had no playlist, or was on the old one, is handed the new
                // playlist explicitly here.
                if (syncPlayer)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.refreshPlaybackUi();

                // Matches AudioServiceReceiver's Paused handling, so a paused track shows the
                // indicator after a reload.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused)
                {
                    if (activity.loadingIndicator != null)
                    {
                        activity.loadingIndicator.start();
                    }
                }
            }
        }
        else if ("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // When nothing could be loaded, the list is rebuilt from scratch by expansion.
            activity.expandPlaylist();
        }
        else if ("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean syncPlayer = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getPlaylistMode();
            Playlist expandedPlaylist = Audio43471_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);

                // Sync the player's playlist with the expanded one
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (syncPlayer)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // Runs even when no playlist came back, so the spinner never stays up after an
            // expansion ends.
            activity.hideRefreshProgress();
        }
        else if ("com.valsavan.quraan.Audio43471.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.valsavan.quraan.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
                // STATUS must name a PlaylistStatus constant; valueOf throws otherwise. Only
                // ERROR_EXPANDING has an effect, and other statuses are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    case ERROR_EXPANDING:
                    {
                        activity.hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
}
