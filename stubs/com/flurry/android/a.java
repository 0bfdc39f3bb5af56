// Stand-in for the analytics agent (and its builder, a_2); the analytics service is not available
// here. It keeps the settings it is given, starts a session for the listener and sends nothing.
package com.flurry.android;

import android.content.Context;

public class a {
    static String versionName;
    static String apiKey;
    static boolean logEnabled;
    static int logLevel;
    static boolean started;

    /** Sets the version name reported with the sessions. */
    public static void a(String version) {
        versionName = version;
    }

    /** Starts the agent with the builder's settings. */
    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureExceptions, boolean pulseEnabled, int performanceMetrics, boolean includeBackgroundSessions,
            Context context, String apiKey) {
        a.logEnabled = logEnabled;
        a.logLevel = logLevel;
        a.apiKey = apiKey;
        started = context != null;
        if (started && listener != null) {
            listener.onSessionStarted();
        }
    }

    /** The agent's builder: its settings with their defaults. */
    public static class a_2 {
        public static FlurryAgentListener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f = false;
        public int g = 0;
        public boolean h = true;
    }
}
