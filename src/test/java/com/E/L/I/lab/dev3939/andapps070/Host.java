package com.E.L.I.lab.dev3939.andapps070;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The host's part for the screens' tests and the start example: the remote content served on
 * 127.0.0.1:8765 (the port the screens' arrays name), a media player for which every source is a
 * one-second track, the AudioService the screens bind, and the services they start run with the
 * intents they got.
 */
final class Host {
    /**
     * The application whose started services and bindings are read and set.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    AudioService service;

    /** Serves the screens' remote playlists, each of one track, and binds a fresh AudioService. */
    Host() throws Exception {
        server = loopback();
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:3,First tone\none.wav\n");
        serve(server, "/list.pls", "[playlist]\nFile1=two.wav\nTitle1=Second tone\nNumberOfEntries=1\n");
        serve(server, "/more.m3u", "#EXTM3U\n#EXTINF:3,Fourth tone\nfour.wav\n");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        newService();
    }

    /** A started server on 127.0.0.1:8765; another run may hold the port for a moment. */
    static HttpServer loopback() throws Exception {
        // Up to 51 attempts, 200 ms apart, about 10 seconds in all. After that the BindException
        // is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                // A cached pool lets several requests be served at once, not one after another.
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // The declared length is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** A fresh AudioService, the one the screens bind from now on. */
    void newService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every later bind to AudioService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Hands every intent the screens started to its service, until they start no more. */
    @SuppressWarnings("unchecked")
    void runServices() {
        // Idling first lets pending work post its start requests before they are read.
        ShadowLooper.idleMainLooper();
        // The looper is idled after each intent, because handling one may start more.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> target;
            try {
                target = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // AudioService intents go to the one bound instance. Each IntentService gets a fresh
            // instance per intent. Any other class is skipped.
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(target)) {
                Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent().destroy();
            }
        }
    }

    void stop() {
        server.stop(0);
    }
}
