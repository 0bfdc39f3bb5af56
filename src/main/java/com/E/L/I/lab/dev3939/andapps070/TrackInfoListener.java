package com.E.L.I.lab.dev3939.andapps070;

/**
 * Receives the tags that an {@link AssetTrackInfoTask} or {@link LocalTrackInfoTask} read, on the
 * main thread.
 */
interface TrackInfoListener {
    /**
     * @param info the tags, or null when nothing could be read
     */
    void onTrackInfo(TrackInfo info);
}
