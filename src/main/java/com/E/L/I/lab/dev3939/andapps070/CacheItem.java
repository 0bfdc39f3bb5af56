package com.E.L.I.lab.dev3939.andapps070;

/**
 * One entry of the download cache.
 */
public class CacheItem {

    /**
     * The download states and, for the track that plays, its playback mark.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    String filePath = "";
    int progress;
    boolean downloaded;
    CacheState state = CacheState.NONE;

    /**
     * A new entry that is not downloaded and has no path or status.
     */
    public static CacheItem empty() {
        // Each call makes a new instance, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
