package com.E.L.I.lab.dev3939.andapps070;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year of a track that is not an asset, executed with its path or URI.
 * The listener gets null when the track could not be read.
 */
final class LocalTrackInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoListener listener;

    LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0]);
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, including after a failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
