package com.E.L.I.lab.dev3939.andapps070;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time labels.
 */
public class TimeFormatter {

    /**
     * Milliseconds as m:ss; a negative time is shown as 0:00.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Minutes are not wrapped into hours, so 3,725,000 ms shows as "62:05". Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
