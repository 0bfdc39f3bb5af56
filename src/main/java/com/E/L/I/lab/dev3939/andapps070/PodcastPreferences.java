package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public class PodcastPreferences {

    /**
     * No setting chooses another stream type, so it is always STREAM.
     */
    public static StreamType getStreamType(Context context) {
        // The context is never read, so every caller gets STREAM whatever it passes.
        return StreamType.STREAM;
    }
}
