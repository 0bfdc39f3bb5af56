package com.E.L.I.lab.dev3939.andapps070;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/**
 * The README's start command: Robolectric plays the host, starts the launcher, opens each screen
 * from it and prints what each shows. It asserts nothing. The host's part: serve the remote
 * content on loopback, bind AudioService and run the services the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Runs the services the screens started, then delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                @SuppressWarnings("unchecked")
                IntentService service = Robolectric.buildService((Class<? extends IntentService>) serviceClass, intent).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:5,Remote tone\nremote.wav\n#EXTINF:-1,Live stream\nstream\n");
        serve(server, "/list.pls", "[playlist]\nFile1=remote.wav\nTitle1=Remote tone\nLength1=5\nNumberOfEntries=1\n");
        server.start();
        // The host's media player: every source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            runStartedServices();
            System.out.println("== " + screen.getTitle());
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            RecyclerView.Adapter<?> adapter = recycler.getAdapter();
            int rows = adapter == null ? 0 : adapter.getItemCount();
            for (int row = 0; row < rows; row++) {
                AudioItem item = (AudioItem) ((AudioListAdapter) adapter).getItem(row);
                System.out.println("  " + item.title + " - " + item.description);
            }
            // A tap on the first row, as the list hands it on.
            ((AudioListAdapter.ItemClickListener) screen).playTrack(0);
            runStartedServices();
            System.out.println("  tapped the first track, now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                    + " (" + audioService.getPlaybackState() + ")");
        }
        server.stop(0);
    }
}
