package com.E.L.I.lab.dev3939.andapps070;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/**
 * The analytics listener: notes when the analytics session starts.
 */
final class FlurrySessionListener implements FlurryAgentListener {
    /**
     * Set on the first session and never reset here, so it stays true for the rest of the process.
     */
    static boolean sessionStarted;

    @Override
    public void onSessionStarted() {
        sessionStarted = true;
        Log.d("FlurrySessionListener", "analytics session started");
    }
}
