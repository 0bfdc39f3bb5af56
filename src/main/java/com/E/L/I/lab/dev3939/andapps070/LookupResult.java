package com.E.L.I.lab.dev3939.andapps070;

/**
 * A live stream's statistics as its server's status page (SHOUTcast "7.html") gives them.
 * {@link #empty()} stands for "no statistics" and is compared by identity.
 */
final class LookupResult {
    /**
     * An all-zero result with no title that parse makes is a different object, so an identity
     * check never mistakes it for this one.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /**
     * The parameter order is not the status page's field order; parse maps one to the other.
     */
    LookupResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LookupResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
