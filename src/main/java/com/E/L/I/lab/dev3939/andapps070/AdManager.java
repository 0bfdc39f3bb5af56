package com.E.L.I.lab.dev3939.andapps070;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads. The screens hand it their
 * banner layout when created and call resume when they come back.
 */
public final class AdManager {

    /**
     * Holds only static calls; the private constructor keeps it from being instantiated.
     */
    private AdManager() {
    }

    /**
     * Would place a banner in the layout; shows none.
     */
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the banner; there is none.
     */
    public static void resume() {
    }
}
