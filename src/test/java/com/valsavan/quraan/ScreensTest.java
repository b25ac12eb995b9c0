/*
 * Drives each of five screens as a user and the system would, through AppHost, which starts the
 * activity, runs the services it calls, and settles the work they post. Every test opens the
 * screen, acts on views by id, list rows, options and context menus, or lets virtual time pass,
 * then checks views, toasts, dialogs, broadcasts and saved files. setUp builds the screen's
 * expected tracks from its resource arrays and registers each track with AppHost as 125000 ms of
 * media, so times and seeking have known values. The fields host, tracks and activity are shared
 * by every helper, and activity is replaced whenever the screen is started or recreated.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every screen's jobs, driven as a person and the system drive them: views by id, the options
 * and context menus, and the broadcasts of the services that AppHost runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio43173"},
                {"Audio43174"},
                {"Audio43470"},
                {"Audio43469"},
                {"Audio43471"},
        });
    }

    /** The length of every file track: 2:05. */
    private static final int LENGTH = 125000;

    /**
     * A screen class name, such as "Audio43173". host.start takes it, and the resource-array and
     * file names are built from it.
     */
    private final String screen;
    private AppHost host;
    /** The screen's tracks, as its arrays give them. */
    private Playlist tracks;
    private Activity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Built with the folder as id and the string-array form of the builder, so rows, titles
        // and playing tracks can be compared in array order.
        tracks = new PlaylistExpander(folder(), "tracks")
                .withTracks(array("files"), array("titles"), array("descriptions"), array("types")).build();
        // Gives every track a length of LENGTH, which the seek bar maximum and the "2:05" total
        // check rely on.
        host.addMedia(tracks, LENGTH);
    }

    // 1
    @Test
    public void startShowsLabelControlsAndRowsAndLoadsTheSavedPlaylistNextTime() throws Exception {
        open();
        assertEquals(label(), ((SherlockListActivity) activity).getSupportActionBar().getTitle().toString());
        // The action bar container is found by its framework id, and its background color is read
        // from the private mBackground field.
        View bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        assertEquals(activity.getResources().getColor(R.color.actionbar_background_list),
                ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        assertNotNull(((ImageView) view(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertFalse(view(R.id.seekbar).isEnabled());
        assertRows(tracks);
        // The first open finds no saved file, so the screen's manager reports not loaded, then
        // expands and saves, and the JSON file is left in the app's files.
        assertTrue(broadcasts().containsAll(Arrays.asList(manager("PLAYLIST_NOT_LOADED"),
                manager("PLAYLIST_EXPANDED"), manager("PLAYLIST_SAVED"))));
        assertTrue(Arrays.asList(host.app.fileList()).contains(screen + "_playlist.json"));

        host.finish();
        // Clearing the record means only the second open's broadcasts are checked: it loads the
        // saved file and does not expand again.
        shadowOf(host.app).clearBroadcastIntents();
        open();
        assertRows(tracks);
        assertTrue(broadcasts().contains(manager("PLAYLIST_LOADED")));
        assertFalse(broadcasts().contains(manager("PLAYLIST_EXPANDED")));
    }

    // 1: coming back, the screen keeps its own tracks and leaves another screen's playback alone
    @Test
    public void comingBackWhileAnotherPlaylistPlaysKeepsItsOwnTracks() throws Exception {
        open();
        host.leave();
        // A one-track playlist for another folder, placed in the audio service while this screen
        // is away, as if another screen had started it.
        Playlist other = new PlaylistExpander("Other/playlist", "Other").withTracks(new String[] {"track1.wav"},
                new String[] {"Other track"}, new String[] {"Another screen's"}, new String[] {"asset"}).build();
        host.audioService.setPlaylist(other);
        host.comeBack();
        assertRows(tracks);
        assertSame(other, host.audioService.getPlaylist());
        // Because the service plays another playlist, next only highlights row 0 of this screen
        // and starts nothing: the play button stays shown.
        tap(R.id.next);
        assertHighlighted(0);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    // 2, 3
    @Test
    public void playShowsTrackAndTimesPauseBlinksAndPlayResumes() throws Exception {
        open();
        tap(R.id.next);
        tap(R.id.play);
        assertPlaying(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        // 3500 ms shows as 0:03, so the current time drops the part of a second instead of
        // rounding it.
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // While paused, the current time's visibility at one 500 ms point must differ from the
        // next, so it blinks. After play resumes it is visible again.
        advance(500);
        int shown = view(R.id.time_current).getVisibility();
        advance(500);
        assertNotEquals(shown, view(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertPlaying(0);
        advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    // 4
    @Test
    public void stopFromOptionsResetsSeekBarAndTime() throws Exception {
        open();
        clickRow(0);
        advance(3000);
        // Stop from the options menu puts the seek bar and time back to zero and shows the play
        // button again.
        option(options(), R.id.stop);
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    // 5
    @Test
    public void nextAndPreviousMoveTheHighlightOrTheServiceAndNeedAPlaylist() throws Exception {
        // The screen is started without settling, so its playlist is not loaded yet and next can
        // only show the no-playlist toast. The click is made directly because tap() would settle.
        activity = host.start(screen);
        view(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.settle();

        tap(R.id.next);
        assertHighlighted(0);
        tap(R.id.next);
        assertHighlighted(1);
        tap(R.id.prev);
        assertHighlighted(0);

        // Once a track plays, next and previous change the playing track instead of the highlight.
        tap(R.id.play);
        assertPlaying(0);
        tap(R.id.next);
        assertPlaying(1);
        tap(R.id.prev);
        assertPlaying(0);
    }

    // 6
    @Test
    public void rowClickPlaysThatTrack() throws Exception {
        open();
        clickRow(1);
        assertPlaying(1);
        assertHighlighted(1);

        // A row whose file is the playing row's file plays as itself, from the start.
        host.finish();
        // Rows 0 and 2 share one file. After row 2 has played for 3 s, clicking row 0 must show
        // title "A" at 0:00 and highlight row 0, so the same file does not count as the same
        // track.
        save(new String[] {"track1.wav", "track2.wav", "track1.wav"}, new String[] {"A", "B", "C"},
                new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "asset"});
        open();
        clickRow(2);
        advance(3000);
        clickRow(0);
        assertEquals("A", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertHighlighted(0);
    }

    // 7
    @Test
    public void seekBarDragSeeksAndTheTimeFollows() throws Exception {
        open();
        clickRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called as if the user dragged the bar, with fromUser true. 60000 ms
        // moves both the service and the bar and shows as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals(60000, host.audioService.getCurrentPosition());
        assertEquals(60000, seekBar.getProgress());
        assertEquals("1:00", text(R.id.time_current));
    }

    // 8
    @Test
    public void shuffleAndRepeatBoxesAndSubmenusSetTheStoredMode() throws Exception {
        open();
        // From the starting state, the shuffle box turns shuffle on. The repeat box's first tap
        // moves from off to repeating the current track.
        tap(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertModes(R.drawable.ic_indicator_shuffle_on, R.id.shuffle_mode_on,
                R.drawable.ic_indicator_repeat_off, R.id.repeat_mode_off);
        tap(R.id.indicator_repeat_box);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertModes(R.drawable.ic_indicator_shuffle_on, R.id.shuffle_mode_on,
                R.drawable.ic_indicator_repeat_one, R.id.repeat_mode_single);
        option(options(), R.id.repeat_mode_all);
        option(options(), R.id.shuffle_mode_off);
        assertModes(R.drawable.ic_indicator_shuffle_off, R.id.shuffle_mode_off,
                R.drawable.ic_indicator_repeat_all, R.id.repeat_mode_all);
        // Shuffle is turned back on before leaving, so the other screen must show shuffle on with
        // repeat-all, a mix that no single control sets.
        option(options(), R.id.shuffle_mode_on);

        // Stored and shared: another screen starts with the same modes
        host.finish();
        // Any screen other than this one: Audio43173 opens Audio43174, and every other screen
        // opens Audio43173.
        activity = host.start(screen.equals("Audio43173") ? "Audio43174" : "Audio43173");
        host.settle();
        assertModes(R.drawable.ic_indicator_shuffle_on, R.id.shuffle_mode_on,
                R.drawable.ic_indicator_repeat_all, R.id.repeat_mode_all);
    }

    // 9
    @Test
    public void trackEndPlaysTheNextTrackOrRepeatsTheTrack() throws Exception {
        open();
        clickRow(0);
        // 100 ms past the 125000 ms length ends track 0, so track 1 plays. After the repeat box
        // sets one-track repeat, the end of track 1 starts track 1 again at 0:00.
        advance(LENGTH + 100);
        assertPlaying(1);
        tap(R.id.indicator_repeat_box);
        advance(LENGTH + 100);
        assertPlaying(1);
        assertEquals("0:00", text(R.id.time_current));
    }

    // 10
    @Test
    public void contextMenuTrackInfoShowsFileAndStreamInfoCancelsAndFallsBackToTitle() throws Exception {
        // A local server for the stream row. The 32 and 128 it is given show up as the
        // max-listeners and bitrate lines, and its text shows up after a blank line under the
        // "Radio" title.
        ShoutcastServer server = new ShoutcastServer(32, 128, "Al-Fatiha, verse 1");
        server.start(0);
        try {
            // Rows are a file with metadata, a live stream whose URL uses the server's port and
            // the screen's name, and a file that has no media registered.
            Playlist playlist = save(
                    new String[] {"track1.wav", "http://127.0.0.1:" + server.getPort() + "/" + screen, "missing.wav"},
                    new String[] {"Track one", "Radio", "Missing"},
                    new String[] {"The first clip", "The live radio", "A file that is not there"},
                    new String[] {"asset", "stream", "asset"});
            // Metadata is keyed by the data source that AppHost gives for row 0's item, so the
            // info lookup for that row finds artist, album and year.
            ShadowMediaMetadataRetriever.addMetadata(host.source(folder(), playlist.getItem(0)),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
            ShadowMediaMetadataRetriever.addMetadata(host.source(folder(), playlist.getItem(0)),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
            ShadowMediaMetadataRetriever.addMetadata(host.source(folder(), playlist.getItem(0)),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
            open();

            ContextMenuBuilder menu = contextMenu(0);
            assertEquals("Track one", menu.getHeaderTitle().toString());
            select(menu, R.string.audio_context_menu_track_info);
            Dialog info = assertInfo("Track one", "Reciter", "Juz Amma", "2012", null, "The first clip");
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.settle();

            select(contextMenu(1), R.string.audio_context_menu_track_info);
            // For the stream, the title field gets the stream text under a blank line, and a
            // shoutcast block appears that starts with the online status and ends with the
            // max-listeners and bitrate lines.
            info = assertInfo("Radio" + System.getProperty("line.separator")
                    + System.getProperty("line.separator") + "Al-Fatiha, verse 1", null, null, null,
                    activity.getString(R.string.metadata_status_online), "The live radio");
            String block = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(block.endsWith(activity.getString(R.string.metadata_max_listeners, 32)
                    + System.getProperty("line.separator") + activity.getString(R.string.metadata_bitrate, 128)));
            info.cancel();
            host.settle();

            // Without settling, the lookup is still running and a progress dialog shows.
            // Cancelling it must leave it as the latest dialog once work settles, so no info
            // dialog opens afterwards.
            select(contextMenu(0), R.string.audio_context_menu_track_info, false);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            host.settle();
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());

            // With no media for the file, only the title and description are shown, and the
            // artist, album, year and stream fields stay hidden.
            select(contextMenu(2), R.string.audio_context_menu_track_info);
            assertInfo("Missing", null, null, null, null, "A file that is not there");
        } finally {
            server.stop();
        }
    }

    // 11
    @Test
    public void setAsSoundRunsTheServiceButNotWithoutStorageOrForALiveStream() throws Exception {
        open();
        // Row 0 is a file. Setting it as the notification sound runs SetRingtoneService, which
        // broadcasts RINGTONE_SET and sets the default notification ringtone.
        select(contextMenu(0), R.string.audio_context_menu_notification_sound);
        assertTrue(broadcasts().contains("com.valsavan.quraan.SetRingtoneService.RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        select(contextMenu(liveStream()), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With external storage unmounted, even a file row is refused with the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(contextMenu(0), R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    // 12
    @Test
    public void shareFromContextMenuAndOptionsSendsListeningToTheTrack() throws Exception {
        open();
        select(contextMenu(1), R.string.audio_context_menu_share);
        assertShare(tracks.getItem(1).getTitle(), shadowOf(activity).getNextStartedActivity());

        clickRow(0);
        MenuBuilder menu = options();
        // The provider's intent is read after the options menu has been created and prepared, and
        // before share is selected. The text it holds must match the share actually started.
        Intent provided = sharedByProvider();
        option(menu, R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertShare(tracks.getItem(0).getTitle(), sent);
        assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), provided.getStringExtra(Intent.EXTRA_TEXT));
    }

    // 13
    @Test
    public void refreshShowsTheSpinnerExpandsAgainAndRedraws() throws Exception {
        // A saved one-track file makes the screen open with "Old" rows, so the refresh can be seen
        // replacing them with the full tracks.
        save(new String[] {"track1.wav"}, new String[] {"Old"}, new String[] {"An old list"}, new String[] {"asset"});
        open();
        shadowOf(host.app).clearBroadcastIntents();
        MenuBuilder menu = options();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        // The spinner is the refresh item's action view. It is set at once, before settling, and
        // removed when EXPANDED arrives.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.settle();
        assertTrue(broadcasts().contains(manager("PLAYLIST_EXPANDED")));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertRows(tracks);
    }

    // 14
    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        option(options(), R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // 15
    @Test
    public void aboutFromTheCommonMenuShowsTheAboutDialog() throws Exception {
        open();
        option(options(), R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about_dialog_title, activity.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());
    }

    // 16
    @Test
    public void recreateBringsBackTrackInfoStatusTextAndListPosition() throws Exception {
        // Sixty rows that share one file make the list long enough to scroll to row 20. They need
        // their own media entries, because their playlist id differs from that of tracks.
        String[] files = new String[60];
        String[] titles = new String[60];
        String[] descriptions = new String[60];
        String[] types = new String[60];
        for (int i = 0; i < 60; i++) {
            files[i] = "track1.wav";
            titles[i] = "Clip " + i;
            descriptions[i] = "Clip number " + i;
            types[i] = "asset";
        }
        Playlist playlist = save(files, titles, descriptions, types);
        host.addMedia(playlist, LENGTH);
        ShadowMediaMetadataRetriever.addMetadata(host.source(folder(), playlist.getItem(0)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        open();
        clickRow(0);
        list().setSelection(20);
        // Letting 100 ms pass lets the list lay out at the set selection before the position is
        // read.
        advance(100);
        assertEquals(20, list().getFirstVisiblePosition());
        select(contextMenu(20), R.string.audio_context_menu_track_info);
        assertInfo("Clip 20", "Reciter", null, null, null, "Clip number 20");

        // After recreation the info dialog, the playing title and the scroll position must all
        // come back.
        activity = host.recreate();
        advance(100);
        assertInfo("Clip 20", "Reciter", null, null, null, "Clip number 20");
        assertEquals("Clip 0", text(R.id.track_title));
        assertEquals(20, list().getFirstVisiblePosition());
        // Rotated while the lookup runs, before the playlist is back, the screen looks again.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lookup is left running, and the screen is recreated before its playlist is back. The
        // new screen must run the lookup itself and show the same info.
        select(contextMenu(20), R.string.audio_context_menu_track_info, false);
        activity = host.recreate();
        advance(100);
        assertInfo("Clip 20", "Reciter", null, null, null, "Clip number 20");
    }

    // ---- driving the screen

    private void open() throws ClassNotFoundException {
        activity = host.start(screen);
        host.settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * performClick returns true only when the view has a click listener, so a missing handler
     * fails here. Settling afterwards lets the services answer.
     */
    private void tap(int id) {
        assertTrue(view(id).performClick());
        host.settle();
    }

    /** Lets the clock run on, as a person waiting does. */
    private void advance(int millis) {
        // Runs main-looper work that is due within the time given, then lets AppHost settle what
        // that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private ListView list() {
        return ((ListActivity) activity).getListView();
    }

    private View row(int position) {
        // With no view to reuse, the adapter builds a new row, so its content and activated state
        // show the current data.
        return list().getAdapter().getView(position, null, list());
    }

    private void clickRow(int position) {
        // Goes through the list's item-click listener with the row's adapter id, as a tap on the
        // row would.
        list().performItemClick(row(position), position, list().getAdapter().getItemId(position));
        host.settle();
    }

    /** The options menu, made and prepared as the window makes it when it opens. */
    private MenuBuilder options() {
        // onCreatePanelMenu must return true for the menu to be shown. Preparation then sets
        // checked and visible states, which assertModes reads.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void option(MenuBuilder menu, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        host.settle();
    }

    /** The row's context menu, as a long press on it makes it. */
    private ContextMenuBuilder contextMenu(int position) {
        // The menu info is set on the builder, so the item chosen later carries the row position
        // for onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AdapterContextMenuInfo info = new AdapterContextMenuInfo(row(position), position,
                list().getAdapter().getItemId(position));
        menu.setCurrentMenuInfo(info);
        activity.onCreateContextMenu(menu, list(), info);
        return menu;
    }

    private void select(ContextMenuBuilder menu, int title) {
        select(menu, title, true);
    }

    /**
     * Finds the item whose title matches the string resource. If titles repeat, the last match
     * wins. With settle false, work started by the item is left pending so a mid-lookup state can
     * be checked.
     */
    private void select(ContextMenuBuilder menu, int title, boolean settle) {
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(activity.getString(title), chosen);
        activity.onContextItemSelected(chosen);
        if (settle) {
            host.settle();
        }
    }

    // ---- what the screen shows

    private void assertRows(Playlist expected) {
        ListAdapter adapter = list().getAdapter();
        assertEquals(expected.size(), adapter.getCount());
        for (int i = 0; i < expected.size(); i++) {
            View row = row(i);
            assertEquals(expected.getItem(i).getTitle(), ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(expected.getItem(i).getDetail(),
                    ((TextView) row.findViewById(R.id.description_text)).getText().toString());
        }
    }

    /**
     * The row at the given position must be the only activated row. Every other row is checked as
     * not activated.
     */
    private void assertHighlighted(int position) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            assertEquals("row " + i, i == position, row(i).isActivated());
        }
    }

    /**
     * Title comparison uses the screen's own tracks, so this fits only playlists built from the
     * screen's arrays.
     */
    private void assertPlaying(int track) {
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(tracks.getItem(track).getTitle(), text(R.id.track_title));
    }

    private void assertModes(int shuffleImage, int shuffleItem, int repeatImage, int repeatItem) {
        // getCreatedFromResId gives the drawable resource the indicator shows, so images are
        // compared by resource id.
        assertEquals(shuffleImage, shadowOf(((ImageView) view(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(repeatImage, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        MenuBuilder menu = options();
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
    }

    /** The showing info dialog's fields; null for a field it hides. */
    private Dialog assertInfo(String title, String artist, String album, String year, String shoutcast,
            String description) {
        // Reads the most recent dialog, so it must be called just after the info dialog opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertField(dialog, R.id.artist_text, artist);
        assertField(dialog, R.id.album_text, album);
        assertField(dialog, R.id.year_text, year);
        assertField(dialog, R.id.description_text, description);
        TextView shoutcastText = (TextView) dialog.findViewById(R.id.shoutcast_text);
        assertEquals(shoutcast != null, shoutcastText.getVisibility() == View.VISIBLE);
        // Only a prefix is compared, because the rest of the shoutcast block is checked
        // separately.
        assertTrue(shoutcast == null || shoutcastText.getText().toString().startsWith(shoutcast));
        return dialog;
    }

    private static void assertField(Dialog dialog, int id, String value) {
        TextView field = (TextView) dialog.findViewById(id);
        // A field is visible exactly when a value is expected. Text is compared only for visible
        // fields.
        assertEquals(value != null, field.getVisibility() == View.VISIBLE);
        if (value != null) {
            assertEquals(value, field.getText().toString());
        }
    }

    private static void assertShare(String track, Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + track, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The intent the action bar's share provider holds (its model is not public). */
    private Intent sharedByProvider() throws Exception {
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // The model is looked up with the screen and a history file name, so this name has to be
        // the one the screen's share provider uses.
        return (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
    }

    // ---- the screen's data

    private String label() {
        // The label comes from the launcher entry whose class name ends with ".<screen>". Without
        // such an entry the test fails, naming the screen.
        for (android.content.pm.ActivityInfo entry : host.launcherEntries()) {
            if (entry.name.endsWith("." + screen)) {
                return entry.loadLabel(host.app.getPackageManager()).toString();
            }
        }
        throw new AssertionError(screen);
    }

    /** The playlist's folder, which is its name. */
    private String folder() {
        // For "Audio43173" this gives "Audio43173/playlist_327503_272762_43173", which is the same
        // as NAME in ModelTest.
        return screen + "/playlist_327503_272762_" + screen.substring("Audio".length());
    }

    private String[] array(String kind) {
        return host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName()));
    }

    /**
     * Index of the first live-stream row. Each screen's arrays must hold at least one, or the
     * set-as-sound test fails here.
     */
    private int liveStream() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.getItem(i).getType().isLiveStream()) {
                return i;
            }
        }
        throw new AssertionError("No live stream in " + screen);
    }

    /** Gives the screen these tracks: its saved playlist file, which it loads when it starts. */
    private Playlist save(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        Playlist playlist = new PlaylistExpander(folder(), label())
                .withTracks(files, titles, descriptions, types).build();
        // Written under the screen's own file name, so the next open loads this playlist instead
        // of expanding the screen's arrays.
        new PlaylistFileStore(playlist).save(host.app, screen + "_playlist.json");
        return playlist;
    }

    private String manager(String broadcast) {
        return "com.valsavan.quraan." + screen + ".PlaylistManager.broadcast." + broadcast;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The actions of every broadcast since the record was last cleared, in the order they were
        // sent.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
