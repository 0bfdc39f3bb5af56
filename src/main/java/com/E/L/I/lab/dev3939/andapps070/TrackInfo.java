package com.E.L.I.lab.dev3939.andapps070;

/**
 * Tags read from an asset or a local file; a field is null when the file does not have it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    /**
     * The raw metadata string, not parsed.
     */
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
