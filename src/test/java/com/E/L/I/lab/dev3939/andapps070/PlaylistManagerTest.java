/*
 * Runs the three screens' playlist managers by calling onHandleIntent directly on the test thread,
 * with the same intents their screens send, then checks the broadcasts that Robolectric's shadow
 * application recorded. Action and extra names are spelled out from the package prefix, the screen
 * name and fixed suffixes. Each manager holds its playlist in static state: a test sets it before
 * the call and reads the result back afterwards. Tests that need remote lists start a loopback
 * server through Host, and stopServer shuts it down after each test.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The three playlist managers, started with the intents their screens send, on the screens'
 * arrays; the remote playlists are served on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.E.L.I.lab.dev3939.andapps070.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null unless a test has started a server; a test that stops the server itself sets this back
     * to null, so stopServer does not stop it twice.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws Exception {
        server = Host.loopback();
    }

    private void serve(String path, String body) {
        Host.serve(server, path, body);
    }

    private Intent intent(String screen, Class<?> manager, String action) {
        // The explicit component routes the intent to the given manager class whatever its action.
        // For screen Audio227244 and action LOAD, the action reads P +
        // "Audio227244.PlaylistManager.action.LOAD".
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(String screen, Class<?> manager, String filename, long maxAge) {
        Intent intent = intent(screen, manager, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The max age is a long in milliseconds; the tests pass a day, 86400000, for a fresh load
        // and 1 to force a stale one.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The EXPAND intent of the screen's expandPlaylist, after registering its empty playlist. */
    private Intent expand(String screen, Class<?> manager) {
        Intent intent = intent(screen, manager, "EXPAND");
        // Resource ids are looked up by name at run time, e.g. Audio227240_track_files, so each
        // screen's own four arrays feed the expansion.
        String arrays = screen + "_track_";
        intent.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(arrays + "files", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(arrays + "titles", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(arrays + "descriptions", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(arrays + "types", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // With saving on, a successful expansion is followed by a second broadcast,
        // PLAYLIST_SAVED, which the expand test checks as the latest one.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist emptyPlaylist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = id;
        return builder.build();
    }

    private Intent broadcast(int fromEnd) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // fromEnd counts back from the newest broadcast: 0 is the last one sent, 1 the one before
        // it.
        return sent.get(sent.size() - 1 - fromEnd);
    }

    private void assertBroadcast(int fromEnd, String screen, String name, String status) {
        Intent sent = broadcast(fromEnd);
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, sent.getAction());
        // A null status skips the STATUS extra check, for broadcasts that carry none.
        if (status != null) {
            assertEquals(status, sent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio227244_track_files, R.array.Audio227244_track_titles,
                R.array.Audio227244_track_descriptions, R.array.Audio227244_track_types);
        builder.playlistId = "Audio227244/playlist";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        // SAVE writes whatever playlist is current in the manager's static state, so that playlist
        // is set before the intent is handled.
        Audio227244_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = intent("Audio227244", Audio227244_PlaylistManager.class, "SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio227244_playlist.json");
        Audio227244_PlaylistManager manager =
                Robolectric.buildService(Audio227244_PlaylistManager.class, save).create().get();
        // Called directly rather than through the service's queue, so the broadcast is recorded
        // before the next assertion runs.
        manager.onHandleIntent(save);
        assertBroadcast(0, "Audio227244", "PLAYLIST_SAVED", null);

        // Clearing the current playlist makes the one read after LOAD come from the saved file.
        Audio227244_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load("Audio227244", Audio227244_PlaylistManager.class, "Audio227244_playlist.json", 86400000L));
        assertBroadcast(0, "Audio227244", "PLAYLIST_LOADED", null);
        Playlist loaded = Audio227244_PlaylistManager.getCurrentPlaylist();
        Playlist.prepareCompare();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.getItem(3).title, loaded.getItem(3).title);
        // Rewinding both playlists to -1 makes the first advance land on the first entry of each
        // order, so stepping them together compares the whole shuffled sequence.
        saved.setCurrentIndex(-1);
        loaded.setCurrentIndex(-1);
        while (saved.advance(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(loaded.advance(Playlist.AdvanceMode.MANUAL));
            assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex()); // the saved shuffled order
        }

        // Sleeping 5 ms makes the file older than the 1 ms max age below, so the load reports
        // STALE instead of loading it.
        Thread.sleep(5);
        manager.onHandleIntent(load("Audio227244", Audio227244_PlaylistManager.class, "Audio227244_playlist.json", 1L));
        assertBroadcast(0, "Audio227244", "PLAYLIST_NOT_LOADED", "STALE");
        manager.onHandleIntent(load("Audio227244", Audio227244_PlaylistManager.class, "missing.json", 86400000L));
        assertBroadcast(0, "Audio227244", "PLAYLIST_NOT_LOADED", "NOT_FOUND");
    }

    @Test
    public void expandFetchesM3uAndPlsEntriesAndFailsWhenUnreachable() throws Exception {
        startServer();
        serve("/list.m3u", "#EXTM3U\n#EXTINF:3,First tone\none.wav\n#EXTINF:-1,Radio\nhttp://localhost:8765/stream\n");
        serve("/list.pls", "[playlist]\nFile1=two.wav\nTitle1=Second tone\nLength1=3\nNumberOfEntries=1\n");

        Audio227240_PlaylistManager.setCurrentPlaylist(emptyPlaylist("Audio227240/playlist"));
        Intent expand40 = expand("Audio227240", Audio227240_PlaylistManager.class);
        Audio227240_PlaylistManager manager40 =
                Robolectric.buildService(Audio227240_PlaylistManager.class, expand40).create().get();
        manager40.onHandleIntent(expand40);
        // EXPANDED comes one broadcast before SAVED because the intent asks for a save after
        // expanding.
        assertBroadcast(1, "Audio227240", "PLAYLIST_EXPANDED", null);
        assertEquals("Audio227240/playlist", broadcast(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(0, "Audio227240", "PLAYLIST_SAVED", null);
        Playlist m3u = Audio227240_PlaylistManager.getCurrentPlaylist();
        // Five items in all, with the m3u's two entries at positions 3 and 4.
        assertEquals(5, m3u.size());
        assertEquals("http://localhost:8765/one.wav", m3u.getUri(3));
        assertEquals("First tone", m3u.getItem(3).title);
        assertEquals(AudioItem.TrackType.REMOTE, m3u.getItem(3).trackType);
        assertEquals(AudioItem.TrackType.STREAM, m3u.getItem(4).trackType);

        // Audio227242's manager exposes its playlist through setPlaylist and getPlaylist, not
        // through the current-playlist pair the other two managers use.
        Audio227242_PlaylistManager.setPlaylist(emptyPlaylist("Audio227242/playlist"));
        Intent expand42 = expand("Audio227242", Audio227242_PlaylistManager.class);
        Robolectric.buildService(Audio227242_PlaylistManager.class, expand42).create().get().onHandleIntent(expand42);
        assertBroadcast(1, "Audio227242", "PLAYLIST_EXPANDED", null);
        Playlist pls = Audio227242_PlaylistManager.getPlaylist();
        assertEquals(4, pls.size());
        assertEquals("http://localhost:8765/two.wav", pls.getUri(3));
        assertEquals("Second tone", pls.getItem(3).title);

        server.stop(0);
        server = null;
        // The same expand intent, now with nothing listening, ends in an ERROR broadcast with
        // status ERROR_EXPANDING.
        manager40.onHandleIntent(expand40);
        assertBroadcast(0, "Audio227240", "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnly() throws Exception {
        Audio227240_PlaylistManager.setCurrentPlaylist(emptyPlaylist("Audio227240/playlist"));
        Audio227242_PlaylistManager.setPlaylist(emptyPlaylist("Audio227242/playlist"));
        Audio227244_PlaylistManager.setCurrentPlaylist(emptyPlaylist("Audio227244/playlist"));
        Class<?>[] managers = {Audio227240_PlaylistManager.class, Audio227242_PlaylistManager.class, Audio227244_PlaylistManager.class};
        for (Class<?> type : managers) {
            // The screen name is the class name without its suffix, e.g.
            // Audio227240_PlaylistManager gives Audio227240.
            String screen = type.getSimpleName().replace("_PlaylistManager", "");
            Intent expand = expand(screen, type);
            IntentService manager = Robolectric.buildService(type.asSubclass(IntentService.class), expand).create().get();
            // CANCEL goes through onStartCommand, as a started service receives it, before the
            // expand intent is handled.
            manager.onStartCommand(intent(screen, type, "CANCEL"), 0, 1);
            int sent = shadowOf(app).getBroadcastIntents().size();
            // Reflection is used because the type is known here only as Class<?>; onHandleIntent
            // is looked up on each manager class itself.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, expand);
            // Exactly one broadcast is added: the cancel report, with no EXPANDED or SAVED after
            // it.
            assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
            assertBroadcast(0, screen, "ERROR", "CANCELLED_EXPANDING");
            // The cancel status is also kept under the key STATUS, in shared preferences named
            // after the screen's manager.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // requested opens once the server has begun answering, so CANCEL is sent while the
        // expansion is mid-read; release ends the endless answer.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        startServer();
        // This handler writes the [playlist] header, then NumberOfEntries=1 every 50 ms until
        // release opens, so the download never finishes by itself.
        server.createContext("/list.pls", exchange -> { // a list that never ends
            exchange.sendResponseHeaders(200, 0);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("[playlist]\n".getBytes("UTF-8"));
                while (release.getCount() > 0) {
                    out.write("NumberOfEntries=1\n".getBytes("UTF-8"));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the expander hung up
            }
        });
        Audio227242_PlaylistManager.setPlaylist(emptyPlaylist("Audio227242/playlist"));
        Intent expand = expand("Audio227242", Audio227242_PlaylistManager.class);
        Audio227242_PlaylistManager manager =
                Robolectric.buildService(Audio227242_PlaylistManager.class, expand).create().get();
        // The expansion runs on a worker thread so the test thread stays free to send CANCEL while
        // the worker is blocked reading.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        try {
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(intent("Audio227242", Audio227242_PlaylistManager.class, "CANCEL"), 0, 2);
            worker.join(10000);
        } finally {
            // Released in finally so the server's handler stops writing even when an assertion
            // above fails.
            release.countDown();
        }
        assertFalse(worker.isAlive());
        assertBroadcast(0, "Audio227242", "ERROR", "CANCELLED_EXPANDING");
    }
}
