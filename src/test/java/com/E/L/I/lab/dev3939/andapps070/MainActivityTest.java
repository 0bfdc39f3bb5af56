/*
 * Checks under Robolectric that the running application is the app's own class with its startup
 * flags raised, and that the launcher lists three screens and starts the one whose row is tapped.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void applicationStartsWithItsSingletonsAndAnalytics() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertEquals(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());
        assertTrue(AppInit.initialized);
        assertTrue(FlurrySessionListener.sessionStarted);
    }

    @Test
    public void listsTheThreeScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = findList(activity);
        assertEquals(3, list.getCount());
        assertEquals("Audio Two", list.getItemAtPosition(1));
        // Row 2 is the third entry, so the started intent must name Audio227244's activity class.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.E.L.I.lab.dev3939.andapps070.Audio227244", started.getComponent().getClassName());
    }

    private static ListView findList(MainActivity activity) {
        // The list is taken as the first child of the content frame, so this lookup depends on the
        // launcher setting the list as its content view.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
