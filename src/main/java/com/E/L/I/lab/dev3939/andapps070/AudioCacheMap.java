/*
 * Keeps one cache entry per track url in a HashMap: the setters create an entry on first use
 * through itemFor, while the getters fall back to CacheItem.empty() and add nothing. Only a status
 * change reaches the listener. The same entries cross two boundaries: write and read carry them as
 * a data stream for the file that the saver writes and the loader reads, and writeToParcel with
 * the Parcel constructor carry them inside intents. Each pair must keep the same field order, and
 * a change to one side needs the same change to the other.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store kept in memory, parcelled to the saver and from the loader. The parcel carries
 * the directory and the entries; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared instance, so the setters change its entries for every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String directory;
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not parcelled or written, so a map made by the loader or from a parcel has no listener until
     * setListener is called.
     */
    private CacheListener listener;

    /**
     * The directory is "audio" in the app's cache directory, or in the temporary directory when
     * the application has not started yet.
     */
    public AudioCacheMap() {
        Context context = AndromoApplication.getContext();
        File base = (context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")));
        directory = new File(base, "audio").getPath();
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A repeated url merges into one
     * entry through itemFor, and an unknown state name makes valueOf throw
     * IllegalArgumentException.
     */
    private AudioCacheMap(Parcel in) {
        directory = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = itemFor(in.readString());
            item.filePath = in.readString();
            item.progress = in.readInt();
            item.downloaded = (in.readInt() != 0);
            item.state = CacheItem.CacheState.valueOf(in.readString());
        }
    }

    /**
     * The entry of the url, made when there is none yet.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A lookup of an unknown url leaves the map unchanged, so contains stays false afterwards.
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        // Progress is stored before setStatus notifies, so a listener that reads the entry in
        // onStatusChange already sees the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        // Unlike the other setters, this one notifies the listener, even when the entry has just
        // been created.
        itemFor(url).state = status;
        if (listener != null) {
            listener.onStatusChange(url, status);
        }
    }

    @Override
    public void setFilePath(String url, String filePath) {
        itemFor(url).filePath = filePath;
    }

    @Override
    public void setDownloaded(String url, boolean isDownloaded) {
        itemFor(url).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // All three must hold: an entry exists, its downloaded flag is set and its path is
        // non-empty.
        return (item != null) && item.downloaded && (item.filePath.length() > 0);
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        // An unknown url reports the state of the empty item.
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String audioFileName) {
        return new File(directory, audioFileName).getPath();
    }

    /**
     * The name is the hash of the url in hex, with the extension of the url's last segment.
     */
    @Override
    public String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = (name != null ? name.lastIndexOf('.') : -1);
        String extension = (dot > 0 ? name.substring(dot) : "");
        return getFileName(Integer.toHexString(url.hashCode()) + extension);
    }

    /**
     * Writes the entries (not the directory, which the reading app works out again).
     */
    void write(DataOutputStream out) throws IOException {
        // The count comes first because read uses it to know how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Reads the entries that {@link #write} wrote into this map.
     */
    void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Entries are added to or overwrite what the map already holds; the map is not cleared
            // first.
            CacheItem item = itemFor(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The directory goes first, ahead of the count, matching the Parcel constructor.
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    /**
     * Required for getParcelableExtra to rebuild the map in the saver and from the loader's
     * broadcast.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
