package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

// SKELETON (issue 3 fills every body): the signatures are binding, see /work/notes/NAMES.md.
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceMode { MANUAL, AUTOMATIC }
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public int size() { return 0; }
    public boolean isSamePlaylist(Playlist other) { return false; }
    public boolean isSameContent(Playlist other) { return false; }
    public boolean isEqualTo(Object other) { return false; }
    public static void prepareCompare() { }
    public void shuffle() { }
    public boolean isValidIndex(int index) { return false; }
    public AudioItem getItem(int index) { return null; }
    public void setCurrentIndex(int index) { }
    public int getCurrentIndex() { return -1; }
    public AudioItem getCurrentItem() { return null; }
    public boolean isCurrentIndex(int index) { return false; }
    public void previous() { }
    public boolean advance(AdvanceMode mode) { return false; }
    public String getUri(int index) { return null; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public static boolean isExpandable(Context context, int typesRes, int filesRes) { return false; }

    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;

        public PlaylistBuilder(Context context) { }
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return this; }
        public Playlist build() { return new Playlist(); }
    }

    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String version;

        public PlaylistExpander(String id, String title) { }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return null; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistLoader {
        public enum LoaderState { IDLE, OPENING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void open(Context context, String filename) throws FileNotFoundException, IOException { }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
        public boolean isOpening() { return false; }
        public boolean isReading() { return false; }
        public Playlist readPlaylist(Context context) throws IOException { return null; }
        public void write(Context context, String filename) throws IOException { }
    }
}
