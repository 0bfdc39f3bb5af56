/*
 * Launches each of the three screens through Host, which serves their remote lists on loopback,
 * binds a shared AudioService and hands every started service its intent. Most tests follow one
 * rhythm: act on a view or menu, call host.runServices() so the resulting intents reach their
 * services, then read the RecyclerView rows and the service's state. jobs and branches are shared
 * bodies run once per screen class; jobs takes the expected row count and fourth title. list()
 * measures and lays out the RecyclerView before every read so its rows exist as children. Shuffle
 * and repeat modes are kept in the AudioActivity preferences, and a LOADING status in a screen's
 * PlaylistManager preferences leaves it without a playlist.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The three audio screens, started as the launcher starts them. The AudioService they bind is a
 * real one, the services they start get their intents, and the remote playlists are served on
 * 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Prefix for preference names and intent extras.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps070.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test and its server stopped after it, since every Host binds port 8765.
     */
    private Host host;

    @Test
    public void audio227240ShowsPlaysAndKeepsModes() {
        // The m3u entry is expanded into its one track.
        jobs(Audio227240.class, "First tone", 4);
    }

    @Test
    public void audio227242ShowsPlaysAndKeepsModes() {
        // The expected fourth title matches the one-track list Host serves at /list.pls.
        jobs(Audio227242.class, "Second tone", 4);
    }

    @Test
    public void audio227244ShowsPlaysAndKeepsModes() {
        // Its m3u entry, the last, is expanded into its one track after the local file.
        jobs(Audio227244.class, "Local file", 5);
    }

    @Test
    public void audio227240Branches() throws Exception {
        branches(Audio227240.class);
    }

    @Test
    public void audio227242Branches() throws Exception {
        branches(Audio227242.class);
    }

    @Test
    public void audio227244Branches() throws Exception {
        branches(Audio227244.class);
    }

    /** The list is shown, a tap plays its fourth track, shuffle and repeat change the modes and are kept. */
    private void jobs(Class<? extends Activity> screenClass, String title, int rows) {
        // launch also runs the started services, so the remote entry is expanded before the rows
        // are counted.
        Activity screen = launch(screenClass).get();
        assertEquals(rows, list(screen).getAdapter().getItemCount());
        assertEquals("Tone", rowTitle(screen, 0));
        assertEquals(title, rowTitle(screen, 3));

        // The tap starts a play intent; runServices delivers it to the bound service.
        row(screen, 3).performClick();
        host.runServices();
        assertTrue(host.service.isPlaying());
        assertEquals(title, host.service.getTrackTitle());
        assertEquals(title, trackTitle(screen));
        // Only the playing row is activated.
        assertTrue(row(screen, 3).isActivated());
        assertFalse(row(screen, 0).isActivated());
        // A long press opens the row's menu; its share entry reaches the screen.
        assertTrue(row(screen, 1).performLongClick());
        // Item 1 of row 1's menu is share; the text holds the row's title and uri.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Listening to Remote tone http://localhost:8765/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // One click on the shuffle indicator gives SHUFFLE.
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        // Two clicks on the repeat indicator go from the starting mode to ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        // Modes are kept under their enum names in preferences shared by all three screens.
        SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // A later start hands a fresh service its list in the kept modes.
        host.newService();
        launch(screenClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    }

    @Test
    public void audio227240MenuStopsAndRefreshesTheList() {
        Activity screen = launch(Audio227240.class).get();
        row(screen, 0).performClick();
        host.runServices();
        // runServices after the menu click delivers the stop intent.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(host.service.isStopped());
        // The remote list has changed: a refresh expands it again and replaces the rows.
        host.server.removeContext("/list.m3u");
        Host.serve(host.server, "/list.m3u", "#EXTM3U\n#EXTINF:3,First tone\none.wav\n#EXTINF:3,Third tone\nthree.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Third tone", rowTitle(screen, 4));
    }

    @Test
    public void expandedListPlaysShuffledWhenShuffleIsKept() {
        // 3 entries and 20 expanded tracks; repeat all, so next from row 0 reaches every track.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 20; i++) {
            m3u.append("#EXTINF:3,Track ").append(i).append("\nt").append(i).append(".wav\n");
        }
        host.server.removeContext("/list.m3u");
        Host.serve(host.server, "/list.m3u", m3u.toString());
        // commit writes synchronously, so the screen reads the modes when it launches.
        app.getSharedPreferences(P + "AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Activity screen = launch(Audio227240.class).get();
        row(screen, 0).performClick();
        host.runServices();
        List<Integer> listOrder = new ArrayList<Integer>();
        List<Integer> played = new ArrayList<Integer>();
        // 3 entries plus 20 tracks give rows 0 to 22; 22 next clicks from row 0 record where each
        // one lands.
        for (int i = 1; i < 23; i++) {
            click(screen, R.id.next);
            host.runServices();
            listOrder.add(i);
            played.add(host.service.getPlaylist().getCurrentIndex());
        }
        // With 22 steps and 22 other rows, equal sets mean every other row played exactly once.
        assertEquals(new HashSet<Integer>(listOrder), new HashSet<Integer>(played));
        // The played order must differ from plain list order 1 to 22.
        assertNotEquals(listOrder, played);
    }

    @Test
    public void refreshKeepsThePlayingTrackMarked() {
        Activity screen = launch(Audio227240.class).get();
        row(screen, 3).performClick();
        host.runServices();
        // The remote list gains a track before the one that is playing.
        host.server.removeContext("/list.m3u");
        // A track is added ahead of "First tone", so it moves from row 3 to row 4 of the 5 rows.
        Host.serve(host.server, "/list.m3u", "#EXTM3U\n#EXTINF:3,Harbour Bells\nzero.wav\n#EXTINF:3,First tone\none.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        assertEquals("First tone", host.service.getTrackTitle());
        assertEquals(4, host.service.getPlaylist().getCurrentIndex());
        assertTrue(row(screen, 4).isActivated());
        assertFalse(row(screen, 3).isActivated());
    }

    @Test
    public void setAsRingtoneReachesTheService() throws Exception {
        // Both permissions are granted and storage mounted before the screen is launched.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio227240 screen = launch(Audio227240.class).get();
        // ringtoneAllowed is private, so reflection sets it true.
        Field allowed = Audio227240.class.getDeclaredField("ringtoneAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(screen, true);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(1);
        // onContextItemSelected is called directly with a group-1 item, with no context menu
        // opened first.
        screen.onContextItemSelected(item);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("tone.wav", ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    private void branches(Class<? extends Activity> screenClass) throws Exception {
        // While the playlist manager is still loading there is no playlist to step through.
        SharedPreferences status = app.getSharedPreferences(P + screenClass.getSimpleName() + ".PlaylistManager", 0);
        status.edit().putString("STATUS", "LOADING").commit();
        ActivityController<? extends Activity> waiting = Robolectric.buildActivity(screenClass).setup();
        click(waiting.get(), R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // The waiting screen is torn down, its flag cleared and its started services forgotten, so
        // the next launch's runServices handles only its own intents.
        waiting.pause().stop().destroy();
        status.edit().clear().commit();
        shadowOf(app).clearStartedServices();

        ActivityController<? extends Activity> controller = launch(screenClass);
        Activity screen = controller.get();
        // Nothing playing, nothing chosen: the app's name.
        assertEquals("Listening to Audio Player", share(screen));

        // Another list is playing: previous and next move only this screen's choice.
        Playlist other = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio227244_track_files,
                R.array.Audio227244_track_titles, R.array.Audio227244_track_descriptions,
                R.array.Audio227244_track_types).build();
        // The service is given another list and plays its index 0 directly, bypassing this screen.
        host.service.setPlaylist(other);
        host.service.onStartCommand(new Intent(host.service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        // Two next clicks move only this screen's choice, to row 1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertTrue(row(screen, 1).isActivated());
        click(screen, R.id.prev);
        host.runServices();
        assertTrue(row(screen, 0).isActivated());
        // The previous click left the service on the other list, still at index 0.
        assertSame(other, host.service.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        // The playing track has a title.
        assertEquals("Listening to Tone", share(screen));

        // This list is playing: next goes to the service.
        row(screen, 1).performClick();
        click(screen, R.id.next);
        host.runServices();
        assertEquals("Live stream", host.service.getTrackTitle());
        assertEquals(2, host.service.getPlaylist().getCurrentIndex());

        // A failed track's message stays on show across a restart with the saved state.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.wav"), new IOException());
        row(screen, 1).performClick();
        host.runServices();
        assertEquals("Unable to play Remote tone", trackTitle(screen));
        // recreate goes through saved instance state; the message and row count must survive it.
        controller.recreate();
        host.runServices();
        assertEquals("Unable to play Remote tone", trackTitle(controller.get()));
        assertEquals(list(screen).getAdapter().getItemCount(), list(controller.get()).getAdapter().getItemCount());

        // A track with neither title nor uri, shared from its row menu: the app's name.
        Field playlist = screenClass.getDeclaredField("playlist");
        playlist.setAccessible(true);
        AudioItem untitled = ((Playlist) playlist.get(controller.get())).getItem(0);
        untitled.title = "";
        untitled.uri = "";
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        controller.get().onContextItemSelected(share);
        assertEquals("Listening to Audio Player", shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsAndTheNextStartBindsAgain() {
        for (Class<? extends Activity> screenClass : new Class[] {Audio227240.class, Audio227242.class, Audio227244.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).create().start();
            // Counting relative to the size after start keeps the check independent of connections
            // from other screens.
            int bound = shadowOf(app).getBoundServiceConnections().size();
            // No looper idle between start and stop, so stop runs before the bound service's
            // connection is delivered.
            controller.stop();
            assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
            controller.start();
            assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
            controller.stop().destroy();
        }
    }

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> screenClass) {
        // setup runs the activity from create through resume; runServices then delivers the
        // intents the screen started.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        host.runServices();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Exact 480 by 4000 sizes; rows are read with getChildAt, whose index matches the adapter
        // position only while the list starts at row 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(Activity screen, int index) {
        return list(screen).getChildAt(index);
    }

    private static String rowTitle(Activity screen, int index) {
        return ((TextView) row(screen, index).findViewById(R.id.row_title)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String trackTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** The text the options menu's share item sends. */
    private static String share(Activity screen) {
        // Each call consumes the next started activity, so the text read is from this click's
        // share intent.
        shadowOf(screen).clickMenuItem(R.id.share);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
