package com.E.L.I.lab.dev3939.andapps070;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook, shows the
 * action bar with Up navigation to the dashboard and hands the retained instance on.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Up navigation: a screen can reach its parent when the dashboard lists it.
     */
    public static class ParentHelper {
        /**
         * True only for an AndromoActivity whose own class name is in its parent class names
         * array; the style is not consulted.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's content; called from onCreate before the subclass looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Called once the action bar's colours are known; -1 means none (no colour was taken from an
     * image, so the theme's colours stay).
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set right after super.onCreate so that the subclass's views exist before
        // anything below or in the subclass looks them up.
        setContentView();
        ActionBar actionBar = getActionBar();
        // The action bar is null under a theme without one; Up is shown only when the toolbar is
        // enabled and the parent is reachable.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colours tells the subclass that no colour was taken, so the theme's colours
        // stay.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes a screen's options menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // Returns the platform's result; a subclass adds its own items before or after calling
        // this.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always returns to MainActivity, whatever the parent list names; CLEAR_TOP brings back
        // the dashboard already in the task instead of stacking a new one, and finish closes this
        // screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens listen only to the app's own broadcasts: on Android 13 and later their receivers
     * are registered as not exported, which apps targeting Android 14 must say.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final so that screens override onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object kept across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
