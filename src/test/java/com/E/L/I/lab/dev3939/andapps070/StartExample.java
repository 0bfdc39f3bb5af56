/*
 * Control passes from the launcher's list to each screen it starts, and each screen is built with
 * the launcher's own intent. Host.runServices is called after setup and again after the first
 * track is tapped, so the service work each step starts has run before the screen is read.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric plays the host (see Host), starts the launcher, opens
 * each screen from it, taps its first track and prints what each shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Created first and stopped at the end, so one host spans every screen opened below.
        Host host = new Host();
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
            host.runServices();
            System.out.println("== " + screen.getTitle());
            RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            // The null check on the adapter skips printing rows for a screen that has no adapter.
            for (int row = 0; adapter != null && row < adapter.getItemCount(); row++) {
                AudioItem item = ((AudioListAdapter) adapter).getItem(row);
                System.out.println("  " + item.title + " - " + item.description);
            }
            // A tap on the first row, as the list hands it on.
            ((AudioListAdapter.ItemClickListener) screen).playTrack(0);
            host.runServices();
            // The title view and the playback state of Host's service show what the tap started.
            System.out.println("  tapped the first track, now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                    + " (" + host.service.getPlaybackState() + ")");
        }
        host.stop();
    }
}
