/*
 * Opens the track info dialog from the row menu of each of the three screens and reads back its
 * visible rows, joined by "|", once the lookup task has answered. select fires the menu item and
 * returns the TrackInfoTask the screen stored. rows waits for that task, runs the main looper and
 * reads the latest dialog, then removes the dialog so the next lookup prepares a fresh one. Host
 * serves the remote files and the stream's status page, and tags registers the metadata that
 * Robolectric's retriever hands back for each source.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Track info from each screen's row menu. The screens' remote content, the stream server's status
 * page included, is served on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {
    /**
     * Row index of the live stream in every screen's list.
     */
    private static final int STREAM = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Released in stopHost, so a status request held by holdStatus always ends.
     */
    private final CountDownLatch statusHeld = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean holdStatus;

    @Test
    public void streamShowsItsStatusAndABadStreamIsNotLookedUpAgain() throws Exception {
        Activity[] screens = {launch(Audio227240.class), launch(Audio227242.class), launch(Audio227244.class)};
        for (Activity screen : screens) {
            // The status page's numbers appear here as 12 listeners, 9 unique, a peak of 30, a max
            // of 100 and 128 kbps, with Band - Song as the current title.
            assertEquals("Live stream\n\nBand - Song|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30"
                    + "\nMax listeners: 100\nBitrate: 128 kbps|A live stream", rows(screen, select(screen, STREAM)));
        }
        // With the host down the lookup fails, and the dialog falls back to the title and
        // description.
        host.stop();
        for (Activity screen : screens) {
            assertEquals("Live stream|A live stream", rows(screen, select(screen, STREAM)));
            // Asked again, the screen starts no lookup for the stream, so the rows come from the
            // dialog alone.
            TrackInfoTask<?> task = select(screen, STREAM);
            assertNull(task);
            assertEquals("Live stream|A live stream", rows(screen, task));
        }
    }

    @Test
    public void assetsAndFilesShowTheirTags() throws Exception {
        // Every file descriptor maps to the key asset, so an asset opened through a descriptor
        // finds the tags registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Asset artist", "Asset album", "2001");
        tags(DataSource.toDataSource("http://localhost:8765/remote.wav"), "Remote artist", "Remote album", "2002");
        tags(DataSource.toDataSource("/sdcard/Music/local.wav"), "Local artist", "Local album", "2003");
        Activity[] screens = {launch(Audio227240.class), launch(Audio227242.class), launch(Audio227244.class)};
        for (Activity screen : screens) {
            assertEquals("Tone|Asset artist|Asset album|2001|A short tone from the app's assets", rows(screen, select(screen, 0)));
        }
        // Files that are not assets: the remote one in the first two screens, the device's one in the third.
        String remote = "Remote tone|Remote artist|Remote album|2002|A sound file on the server";
        assertEquals(remote, rows(screens[0], select(screens[0], 1)));
        assertEquals(remote, rows(screens[1], select(screens[1], 1)));
        assertEquals("Local file|Local artist|Local album|2003|A sound file on the device", rows(screens[2], select(screens[2], 3)));
        // An asset that cannot be opened shows the item's own title and description.
        for (Activity screen : screens) {
            // Reached through reflection; pointing the playlist at the folder missing makes the
            // asset fail to open.
            Field playlist = screen.getClass().getDeclaredField("playlist");
            playlist.setAccessible(true);
            ((Playlist) playlist.get(screen)).folder = "missing";
            assertEquals("Tone|A short tone from the app's assets", rows(screen, select(screen, 0)));
        }
    }

    @Test
    public void anAssetLookupPendingAcrossARestartEndsInTheDialog() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Asset artist", "Asset album", "2001");
        for (Class<?> screenClass : new Class<?>[] {Audio227240.class, Audio227242.class, Audio227244.class}) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).setup();
            // Lets the playlist manager load the playlist before the menu is used.
            host.runServices();
            select(controller.get(), 0);
            // Restarted before the lookup answers, while the playlist is loaded again; the
            // framework prepares the restored progress dialog anew (Robolectric keeps no dialogs).
            controller.recreate();
            // The recreated screen is prepared with dialog id 3, and its own trackInfoTask field
            // is then the lookup that rows waits on.
            Method prepare = screenClass.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
            prepare.setAccessible(true);
            prepare.invoke(controller.get(), 3, ShadowDialog.getLatestDialog());
            TrackInfoTask<?> task = (TrackInfoTask<?>) screenClass.getDeclaredField("trackInfoTask").get(controller.get());
            assertEquals("Tone|Asset artist|Asset album|2001|A short tone from the app's assets", rows(controller.get(), task));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Activity[] screens = {launch(Audio227240.class), launch(Audio227242.class), launch(Audio227244.class)};
        // Set after the screens launch, so only the stream lookups below wait on the status page.
        holdStatus = true;
        for (Activity screen : screens) {
            TrackInfoTask<?> task = select(screen, STREAM);
            // Cancelling the latest dialog, the progress one, has to cancel the task; idling the
            // main looper runs the cancel handling before the checks.
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            // The screen also drops its reference to the cancelled task.
            assertNull(screen.getClass().getDeclaredField("trackInfoTask").get(screen));
        }
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Picks Track info in the row menu of the track; returns the lookup the screen started. */
    private static TrackInfoTask<?> select(Activity screen, int index) throws Exception {
        // The menu item's id is the row index, and group 6 is the group this test uses to pick
        // Track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return (TrackInfoTask<?>) screen.getClass().getDeclaredField("trackInfoTask").get(screen);
    }

    /** The rows the track info dialog shows once the lookup has answered. */
    private static String rows(Activity screen, TrackInfoTask<?> task) throws Exception {
        if (task != null) {
            // The 10 s cap makes the test fail instead of hanging if the lookup never answers; a
            // null task skips the wait.
            task.get(10, TimeUnit.SECONDS);
        }
        // Runs what the task posted to the main thread before the dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder rows = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView row = (TextView) dialog.findViewById(id);
            // Only visible rows count, so a row the screen hides for this track leaves no empty
            // field in the joined string.
            if (row.getVisibility() == View.VISIBLE) {
                rows.append(rows.length() > 0 ? "|" : "").append(row.getText());
            }
        }
        // Robolectric prepares a managed dialog only when it creates it; removing it lets the next
        // lookup's dialog be prepared afresh, as the framework prepares it at each showDialog.
        screen.removeDialog(2);
        return rows.toString();
    }

    @Before
    public void startHost() throws Exception {
        host = new Host();
        // The stream server's status page, held back while holdStatus is set.
        host.server.createContext("/7.html", exchange -> {
            if (holdStatus) {
                try {
                    // Blocks this handler thread until stopHost releases the latch.
                    statusHeld.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to answer the request.
                    Thread.currentThread().interrupt();
                }
            }
            // These comma-separated numbers and the title are what the stream rows show, as traced
            // by the first test's expected text.
            byte[] bytes = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopHost() {
        // Released before the host stops, so no held handler is left waiting.
        statusHeld.countDown();
        host.stop();
    }

    /** Starts the screen as the launcher does and hands the playlist manager the intents it gets. */
    private Activity launch(Class<? extends Activity> screenClass) {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.runServices();
        return screen;
    }
}
