/*
 * Exercises three track-info tasks and records every listener callback, in order, in one shared
 * list that each run clears first. The status-page cases start a local HTTP server that answers
 * only at /7.html on the stream's host and port, then point the task at a /live URL on it. The tag
 * cases register fake metadata with Robolectric's media retriever shadow and check which fields
 * reach the listener.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Holds lookup results, "uri code" error strings and track infos as they arrive, so each check
     * can assert on both the order and the number of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();

    private final HtmlTrackInfoTask.LookupListener lookupListener = new HtmlTrackInfoTask.LookupListener() {
        @Override
        public void onLookupResult(LookupResult result) {
            calls.add(result);
        }

        @Override
        public void onLookupError(String streamUri, int errorCode) {
            calls.add(streamUri + " " + errorCode);
        }
    };

    /**
     * Calling get() blocks until the background work ends, and idling the main looper then runs
     * the callbacks posted to it; if the idle is skipped, calls can still be empty when a check
     * reads it.
     */
    private void run(TrackInfoTask<?> task, Object param) throws Exception {
        calls.clear();
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamLookupParsesTheStatusPage() throws Exception {
        // The page is kept in a one-element array so the handler lambda can read a body that each
        // case swaps in before it runs.
        final String[] page = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            // Fields go as current, status, peak, max, unique, bitrate, then title, so the
            // expected string reads 12 1 9 30 100 128; the title keeps its inner comma and has
            // &amp; decoded to &.
            page[0] = "<html><body>12,1,30,100,9,128,Band &amp; Co - Song, Live</body></html>";
            run(new HtmlTrackInfoTask(lookupListener), stream);
            LookupResult result = (LookupResult) calls.get(0);
            assertEquals("12 1 9 30 100 128 Band & Co - Song, Live", result.currentListeners + " " + result.status
                    + " " + result.uniqueListeners + " " + result.peakListeners + " " + result.maxListeners
                    + " " + result.bitrate + " " + result.getSongTitle());

            // Four fields are too few, so the task reports error -3 and then still hands the
            // listener an empty result.
            page[0] = "<html><body>12,1,30,100</body></html>";
            run(new HtmlTrackInfoTask(lookupListener), stream);
            assertEquals(stream + " -3", calls.get(0));
            assertEquals(LookupResult.empty(), calls.get(1));

            // An empty body also gives -3; only the first callback is checked here.
            page[0] = "<html><body></body></html>";
            run(new HtmlTrackInfoTask(lookupListener), stream);
            assertEquals(stream + " -3", calls.get(0));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, which gives error -1 followed by an empty
        // result.
        run(new HtmlTrackInfoTask(lookupListener), stream);
        assertEquals(stream + " -1", calls.get(0));
        assertEquals(LookupResult.empty(), calls.get(1));
    }

    @Test
    public void statusPageIsReadInItsOwnCharset() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>1,1,1,1,1,128,Caf\u00e9 del Mar - Bolero</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1);
            // The declared charset must be used when decoding, or the single ISO-8859-1 byte for é
            // would come out garbled in the title.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            run(new HtmlTrackInfoTask(lookupListener), "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        } finally {
            server.stop(0);
        }
        assertEquals("Caf\u00e9 del Mar - Bolero", ((LookupResult) calls.get(0)).getSongTitle());
    }

    @Test
    public void tagTasksReadArtistAlbumAndYear() throws Exception {
        TrackInfoListener tagListener = info -> calls.add(info);
        File file = File.createTempFile("track", ".wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow finds metadata by data source, so this one is built from the same descriptor,
        // offset 0 and length 10 as the asset the task gets.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetTrackInfoTask(tagListener), asset);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);

        ShadowMediaMetadataRetriever.addMetadata("/music/local.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local");
        run(new LocalTrackInfoTask(tagListener), "/music/local.mp3");
        info = (TrackInfo) calls.get(0);
        // Only the artist was registered for this path, so the album and year come back as null.
        assertEquals("Local null null", info.artist + " " + info.album + " " + info.year);

        // Setting the data source for this path throws, and the task then passes null to the
        // listener rather than a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException());
        run(new LocalTrackInfoTask(tagListener), "/music/broken.mp3");
        assertNull(calls.get(0));
    }
}
