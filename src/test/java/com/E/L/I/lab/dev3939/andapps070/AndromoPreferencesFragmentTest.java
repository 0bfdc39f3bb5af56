/*
 * Adds an AndromoPreferencesFragment to a plain AppCompatActivity host. It checks that the
 * fragment attaches and gets a view, but has no preference screen and an empty list.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

    @Test
    public void attachesToAHostAndShowsAnEmptyPreferenceList() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because an AppCompat activity needs an AppCompat theme
        // when it is created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = controller.setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded and getView can be checked
        // right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView());
        // Running the queued main-looper work first lets the list settle before its children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getPreferenceScreen());
        assertEquals(0, fragment.getListView().getChildCount());
    }
}
