// Stand-in for the analytics agent (and its Builder); the analytics service is not available
// here. It keeps the settings it is given, starts a session for the listener and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    static String versionName;
    static String apiKey;
    static boolean logEnabled;
    static int logLevel;
    static boolean started;

    /** Sets the version name reported with the sessions. */
    public static void setVersionName(String version) {
        versionName = version;
    }

    /** Starts the agent with the builder's settings. */
    public static void init(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, int performanceMetrics,
            boolean includeBackgroundSessionsInMetrics, Context context, String apiKey) {
        FlurryAgent.logEnabled = logEnabled;
        FlurryAgent.logLevel = logLevel;
        FlurryAgent.apiKey = apiKey;
        started = context != null;
        if (started && listener != null) {
            listener.onSessionStarted();
        }
    }

    /** The agent's builder: its settings with their defaults. */
    public static class Builder {
        public static FlurryAgentListener listener;
        public boolean logEnabled = true;
        public int logLevel = 5;
        public long continueSessionMillis = 10000;
        public boolean captureUncaughtExceptions = true;
        public boolean pulseEnabled = false;
        public int performanceMetrics = 0;
        public boolean includeBackgroundSessionsInMetrics = true;
    }
}
