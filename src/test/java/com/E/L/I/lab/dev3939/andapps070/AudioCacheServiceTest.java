/*
 * Exercises the cache service's download, delete, cancel and index save and load paths against a
 * loopback HTTP server that sends a 20000-byte body in two halves. setUp starts the server on a
 * free port and makes AsyncTask work run inline. screenSends feeds an intent straight to
 * onStartCommand. runNext, or a test itself, then takes the service that was started, builds it
 * with that intent and calls onHandleIntent. Idling the main looper afterwards delivers what was
 * posted there. The shared release latch holds the slow endpoint's second half until a test or
 * tearDown lets it go.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.E.L.I.lab.dev3939.andapps070.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The screens' DOWNLOAD and DELETE intents to AudioCacheService, with the services it starts run
 * by hand and their broadcasts delivered on the main looper. Tracks are served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name the tests build.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps070.";
    /**
     * Static but refilled with 7s in each setUp; files the service writes are compared byte for
     * byte against it.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * JUnit builds a fresh instance per test, so each test gets its own unopened latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, read back on the next lines to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context serves /missing.mp3, so that path gets the server's own not-found reply.
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work then runs on the calling thread, so it is done before onStartCommand
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Only create() is run; the tests call onStartCommand themselves instead of going through
        // startService.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Lets a slow reply that is still waiting finish before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /** Sends the body; a slow reply waits after the first half until the test releases it. */
    private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, BODY.length);
        exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
        // Flushing the first half before any wait means the client has begun reading while a slow
        // reply is held.
        exchange.getResponseBody().flush();
        try {
            // Waits at most five seconds; if nothing releases it, the second half is sent anyway.
            if (slow) release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        exchange.getResponseBody().write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
        exchange.close();
    }

    /** The intent a screen sends for its download and delete context items. */
    private void screenSends(String action, String uri) {
        // Explicit intent for AudioCacheService, e.g. action P + "AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // The first test expects this true flag echoed in the DOWNLOADED broadcast.
        intent.putExtra(P + "extra.AUTOPLAY", true);
        service.onStartCommand(intent, 0, 1);
        // Runs whatever the service posted to the main looper, so its broadcasts are recorded
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service started last with a parcelled copy of its intent, then delivers what it sent. */
    private void runNext() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        // Round-tripping through a Parcel gives the worker the intent as it would arrive from
        // another process, so an extra that cannot be written or read back fails here.
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled with this loader, which can see the app's Parcelable classes.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService worker = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod only finds a method the worker class itself declares, so each worker
        // run this way must override onHandleIntent.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker, intent);
        // Delivers the broadcasts the worker queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts are never cleared in this class, so this returns every matching one sent so far,
     * in order of sending.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    @Test
    public void downloadAndDeleteFillAndEmptyTheCache() throws Exception {
        String uri = base + "/track.mp3";
        screenSends("DOWNLOAD", uri);
        runNext();
        List<String> states = new ArrayList<>();
        for (Intent change : broadcasts(P + "AudioCache.broadcast.STATUS_CHANGE")) {
            states.add(change.getStringExtra(P + "extra.STATUS"));
        }
        // The status broadcasts must arrive in exactly this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        Intent downloaded = broadcasts(P + "AudioCache.broadcast.DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The path is taken from the broadcast, then its bytes must equal the full body served.
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A second request finds the file and starts no download.
        screenSends("DOWNLOAD", uri);
        // Counted over all broadcasts so far, so exactly one means the first download sent none.
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // runNext already took the first worker's intent, so null means the second request started
        // no service.
        assertNull(shadowOf(app).getNextStartedService());

        screenSends("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void missingOrHtmlDownloadEndsInError() throws Exception {
        // One uri gets the server's not-found reply, the other is served as text/html; both must
        // end in ERROR with no file at the path the service would use.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            screenSends("DOWNLOAD", uri);
            runNext();
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // One ERROR broadcast for each of the two uris.
        assertEquals(2, broadcasts(P + "AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        screenSends("DOWNLOAD", uri);
        // The worker is run by hand rather than with runNext so it can block on its own thread
        // while the test cancels.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the looper each time; it
        // goes on even if DOWNLOADING never shows.
        for (int i = 0; (i < 500) && (service.getStatus(uri) != CacheState.DOWNLOADING); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // The cancel starts a service intent, handed to the same downloader instance with start id
        // 2 while its worker thread is still inside the slow download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the second half lets the blocked read return so the worker can act on the
        // cancel.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelSkipsAQueuedDownload() throws Exception {
        String uri = base + "/track.mp3";
        screenSends("DOWNLOAD", uri);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Here the cancel reaches the downloader before onHandleIntent runs, so the request is
        // still queued when it is cancelled.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void storeSavedAndLoadedAgainHoldsTheSameItems() throws Exception {
        // Each index switch starts worker services that runNext runs one at a time; the first load
        // finds no file.
        service.loadCacheIndex("A.dat");
        runNext(); // no file yet: loads an empty store
        String uri = base + "/track.mp3";
        screenSends("DOWNLOAD", uri);
        runNext();
        String path = service.getFilePath(uri);

        service.loadCacheIndex("B.dat");
        runNext(); // saves A.dat
        runNext(); // loads B.dat
        // B.dat was never given entries, so the uri is absent there.
        assertFalse(service.contains(uri));

        service.loadCacheIndex("A.dat");
        runNext(); // saves B.dat
        runNext(); // loads A.dat
        assertTrue(service.isCached(uri));
        // The reloaded entry keeps the same file location as before the switch.
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    }
}
