package com.E.L.I.lab.dev3939.andapps070;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a file on the device, a remote file, a live stream or a
 * remote playlist that is expanded into its tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in a screen's track types array by its lower-case name.
     */
    public enum TrackType {
        /**
         * Screens name these by any case; the parcel stores the exact name, so renaming a constant
         * breaks parcels and track types arrays.
         */
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * An unknown or missing name is a file on the device.
         */
        public static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // Trimmed and compared ignoring case, e.g. " Stream " gives STREAM; null is
                // compared as "" and so falls to FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * A single instance, which isSameTrack recognises by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String uri;
    /**
     * Artist, album and year start empty, not null, until track info fills them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // valueOf needs the exact constant name written by writeToParcel, which must keep this
        // field order.
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * The item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // STREAM and PLAYLIST count as remote, but only REMOTE is downloadable.
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM || trackType == TrackType.PLAYLIST;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The same track: the same uri and type. The empty item is the same as no other.
     */
    public boolean isSameTrack(AudioItem other) {
        // EMPTY is excluded by identity; a separately made item with the same empty uri and type
        // still matches its equals. Two null uris count as equal.
        return other != null && this != EMPTY && other != EMPTY && trackType == other.trackType
                && TextUtils.equals(uri, other.uri);
    }

    public static boolean sameTrack(AudioItem first, AudioItem second) {
        // Null on either side gives false.
        return first != null && first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
