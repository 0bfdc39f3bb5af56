package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen, the current track and the order they are played in.
 * <p/>
 * Indexes are positions in the list as shown; with {@link ShuffleMode#SHUFFLE} previous and
 * advance follow the play order that {@link #shuffle()} makes, otherwise the list order. A list whose
 * shuffleMode is set to SHUFFLE without a shuffle() call gets its order made when it is first used.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceMode { MANUAL, AUTOMATIC }
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Content signatures (type and uri of every item, in list order) kept per playlist for
     * isSameContent and isEqualTo; prepareCompare clears them so that the compares that follow
     * read the items as they are now.
     */
    private static final Map<Playlist, String> contentSignatures = new WeakHashMap<Playlist, String>();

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

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // item indexes in the order they are played when shuffled
    private final List<Integer> playOrder = new ArrayList<Integer>();
    private boolean shuffled;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    private void addItem(AudioItem item) {
        // Each new item's index goes to the end, so an unshuffled play order is 0, 1, 2 and
        // matches the list.
        playOrder.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * The same identity: the same id. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same tracks in the same list order, whatever the ids.
     */
    public boolean isSameContent(Playlist other) {
        // One line per item, made of type, a space and the uri. The same tracks in a different
        // order give a different signature.
        return other != null && getContentSignature().equals(other.getContentSignature());
    }

    /**
     * Stricter than isSamePlaylist: the same identity and the same tracks.
     */
    public boolean isEqualTo(Object other) {
        // Not an override of equals; the signature map relies on identity keys.
        return other instanceof Playlist && isSamePlaylist((Playlist) other)
                && isSameContent((Playlist) other);
    }

    /**
     * Clears the cached content signatures; call before comparing playlists whose items may have
     * changed since they were last compared.
     */
    public static void prepareCompare() {
        // WeakHashMap is not thread-safe, so every access locks the map.
        synchronized (contentSignatures) {
            contentSignatures.clear();
        }
    }

    private String getContentSignature() {
        synchronized (contentSignatures) {
            String signature = contentSignatures.get(this);
            if (signature == null) {
                StringBuilder builder = new StringBuilder();
                for (AudioItem item : items) {
                    builder.append(item.trackType).append(' ').append(item.uri).append('\n');
                }
                signature = builder.toString();
                contentSignatures.put(this, signature);
            }
            return signature;
        }
    }

    /**
     * Makes a new play order; every item stays in it exactly once.
     */
    public void shuffle() {
        // Shuffles the current order again rather than starting from list order.
        Collections.shuffle(playOrder);
        shuffled = true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * A bad index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    // position of an item in the order it is played, and the item at a position
    private int positionOf(int index) {
        // indexOf is a linear search. Every item index is in playOrder exactly once, so it is
        // found.
        return followsPlayOrder() ? playOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must be in 0..size()-1, or get throws.
        return followsPlayOrder() ? playOrder.get(position) : position;
    }

    // true with SHUFFLE, whose play order is made here if no shuffle() made one yet
    private boolean followsPlayOrder() {
        // shuffled stays true after a switch back to SEQUENTIAL, so a later SHUFFLE reuses the
        // order already made.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Moves to the track played before the current one. At the first track it wraps to the last
     * with {@link RepeatMode#ALL_TRACKS} and otherwise stays on the first; with no current track it
     * goes to the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example: with order [2,0,1] and current index 0 (position 1), previous goes to position
        // 0, which is index 2.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            // The wrap goes to the last position of the play order, which under SHUFFLE need not
            // be the last item of the list.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track: MANUAL is the user's "next", AUTOMATIC the end of a track, which
     * stays on the same track with {@link RepeatMode#ONE_TRACK}. At the last track it wraps with
     * {@link RepeatMode#ALL_TRACKS}; otherwise it stays and returns false (nothing more to play).
     * With no current track it goes to the first. Returns whether there is a track to play.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // The first track in play order, which under SHUFFLE need not be index 0.
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK holds only for the end of a track; a MANUAL next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        // Example: with 3 items and the current track at position 2, position 3 is past the end.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left unchanged.
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the same track (see AudioItem.isSameTrack), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, and a null uri matches an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True if any entry of the arrays is a remote playlist ("playlist" type) that a
     * PlaylistExpander has to fetch.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four string arrays, as they are (no fetching).
     */
    public static class PlaylistBuilder {
        public String playlistId;
        // set by the screens; the built playlist does not keep them
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            // the arrays are read with the context given to withResources
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i],
                        AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            for (AudioItem item : items) {
                playlist.addItem(item);
            }
            // A null mode leaves the playlist default: SEQUENTIAL, or OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // The order is made at build time, so it is fixed before the first track plays.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from a screen's four string arrays, fetching every "playlist" entry (a
     * remote .m3u or .pls) over HTTP and putting its tracks in its place. addTracks runs on a
     * worker thread; cancel may be called from any other thread and stops a fetch in progress.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // "File1=...", "Title1=...", "Length1=..." of a .pls
        private static final Pattern PLS_LINE = Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);
        private static final List<String> PLS_FIELDS = Arrays.asList("file", "title", "length");

        public String description;
        public String category;
        public String author;
        public String version;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // a cancelled expander keeps its state
        private synchronized boolean setState(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before addTracks makes it return at once, having added nothing.
            if (!setState(State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The fetched tracks take this entry's place, in the order they are
                        // listed.
                        fetchTracks(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                // After a cancel in the loop this is refused, and the state stays CANCELLED.
                setState(State.DONE);
            } catch (IOException ioe) {
                // One failed fetch fails the whole expansion, and build then drops even the tracks
                // already gathered. A malformed url is an IOException too, so it ends up here.
                ioe.printStackTrace();
                setState(State.FAILED);
            }
            return this;
        }

        /**
         * Adds the tracks of the .m3u (#EXTINF titles) or .pls (FileN, TitleN) at url; relative
         * entries are resolved against url. A track with a negative length (-1: unknown, as
         * radio lists give) is a live stream, any other a remote file.
         */
        private void fetchTracks(String url, String trackDescription) throws IOException {
            URL base = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            try {
                // openConnection has not sent anything yet. getInputStream below sends the
                // request, so a cancel seen here costs no traffic.
                if (isCancelled()) {
                    return;
                }
                // Always read as UTF-8, whatever charset the response names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                boolean pls = false;
                String extinfLength = null;
                String extinfTitle = null;
                // .pls entries by number: file, title, length
                Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // From the [playlist] line on, every line is read as .pls. Lines before it are
                    // read as .m3u.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        Matcher matcher = PLS_LINE.matcher(line);
                        if (matcher.matches()) {
                            Integer entry = Integer.valueOf(matcher.group(2));
                            if (!plsEntries.containsKey(entry)) {
                                plsEntries.put(entry, new String[3]);
                            }
                            // The pattern ignores case, so the lowercased key is one of the three
                            // and gives 0 for file, 1 for title, 2 for length.
                            int field = PLS_FIELDS.indexOf(matcher.group(1).toLowerCase());
                            // A key repeated for the same number keeps its last value.
                            plsEntries.get(entry)[field] = matcher.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One". Without
                        // a comma there is no title.
                        extinfLength = line.substring(8, comma == -1 ? line.length() : comma).trim();
                        extinfTitle = comma == -1 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addTrack(base, line, extinfTitle, extinfLength, trackDescription);
                        // An #EXTINF line applies only to the next uri line.
                        extinfLength = null;
                        extinfTitle = null;
                    }
                }
                // TreeMap orders by number, so File2 comes before File10. Numbers that have no
                // FileN line are skipped.
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        addTrack(base, entry[0], entry[1], entry[2], trackDescription);
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        private void addTrack(URL base, String entry, String trackTitle, String length, String trackDescription) throws IOException {
            // "-1" gives STREAM. "215", or no length at all (a plain .m3u line), gives REMOTE.
            AudioItem.TrackType type = length != null && length.startsWith("-")
                    ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
            items.add(new AudioItem(TextUtils.isEmpty(trackTitle) ? entry : trackTitle,
                    new URL(base, entry).toString(), trackDescription, type));
        }

        /**
         * The expanded playlist, or null if a fetch failed or the expansion was cancelled.
         */
        public Playlist build() {
            // Before addTracks has run, this builds a playlist with no items.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            // Shuffle and repeat modes keep the Playlist defaults.
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            for (AudioItem item : items) {
                playlist.addItem(item);
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Stops addTracks at the next line it reads; disconnecting the fetch in progress also
         * aborts a read that is waiting (Android's HttpURLConnection; the JDK's waits for that
         * read to return first).
         */
        /**
         * The running fetch stops at its next line and closes its connection itself.
         */
        public synchronized void cancel() {
            // Set whatever the current state, even after DONE, so a later build returns null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's storage with the time it was saved, and reads
     * it back: open reads the file and its {@link #timestamp}, readPlaylist makes the playlist.
     * {@link #state} may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, OPENING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while open, readPlaylist or write
         * runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // when the file was saved
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // a cancelled loader keeps its state
        private void setState(LoaderState newState) {
            // Once CANCELLED, no later step changes the state.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file; stops early, without error, when cancelled.
         */
        public void open(Context context, String filename) throws FileNotFoundException, IOException {
            setState(LoaderState.OPENING);
            try {
                // A missing file throws FileNotFoundException, which the IOException handler below
                // turns into FAILED before rethrowing it.
                InputStream in = context.openFileInput(filename);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    int count;
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                    if (isCancelled()) {
                        // A cancelled open leaves json unset; readPlaylist needs an open that
                        // completed.
                        return;
                    }
                    json = new JSONObject(text.toString());
                    // A file without a timestamp fails with a JSONException.
                    timestamp = json.getLong("timestamp");
                    setState(LoaderState.DONE);
                } finally {
                    in.close();
                }
            } catch (JSONException je) {
                setState(LoaderState.FAILED);
                // Wrapped so that callers deal with a single exception type.
                throw new IOException(je);
            } catch (IOException ioe) {
                setState(LoaderState.FAILED);
                throw ioe;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isOpening() {
            return state == LoaderState.OPENING;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // json must come from a completed open.
            setState(LoaderState.READING);
            try {
                Playlist result = new Playlist();
                // The fallback turns a key that is absent back into null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.version = json.optString("version", null);
                result.folder = json.optString("folder", null);
                // The names must match the enum constants as write stores them.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("uri", null),
                            entry.optString("description", null),
                            AudioItem.TrackType.valueOf(entry.getString("trackType")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                JSONArray order = json.getJSONArray("playOrder");
                for (int i = 0; i < order.length(); i++) {
                    // Read back as written; under SEQUENTIAL the order is kept but not followed.
                    result.playOrder.add(order.getInt(i));
                }
                // a SHUFFLE list was written in its mixed order, which is kept
                result.shuffled = result.shuffleMode == ShuffleMode.SHUFFLE;
                // -1 when no track was current at save time.
                result.currentIndex = json.getInt("currentIndex");
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException je) {
                setState(LoaderState.FAILED);
                throw new IOException(je);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                // Android's org.json drops a key put with a null value, so null fields are left
                // out of the file and readPlaylist reads them back as null.
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("author", playlist.author);
                out.put("version", playlist.version);
                out.put("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("uri", item.uri);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("trackType", item.trackType.name());
                    items.put(entry);
                }
                out.put("items", items);
                playlist.followsPlayOrder(); // mixes a SHUFFLE list not yet mixed
                out.put("playOrder", new JSONArray(playlist.playOrder));
                out.put("currentIndex", playlist.currentIndex);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8, the same charset open reads with.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException je) {
                setState(LoaderState.FAILED);
                throw new IOException(je);
            } catch (IOException ioe) {
                setState(LoaderState.FAILED);
                throw ioe;
            }
        }
    }
}
