package com.E.L.I.lab.dev3939.andapps070;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups that a screen keeps in its {@code trackInfoTask} field. The
 * parameters are Objects so that the one field runs a stream or file URI (String) as well as an
 * asset (AssetFileDescriptor).
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when none of
     * the three is there.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with none of the three tags gives null rather than an empty TrackInfo, so
        // listeners have a single "nothing read" case.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /**
     * A failed release is only printed, so calling this from a finally block never replaces the
     * task's result with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
