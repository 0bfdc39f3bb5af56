package com.E.L.I.lab.dev3939.andapps070;

/**
 * The download cache: one entry per track url, with its file path, progress, downloaded flag and
 * status. Setting the status of an entry tells the listener.
 */
public interface AudioCacheStore {
    CacheItem getItem(String url);

    String getDirectory();

    /**
     * In AudioCacheMap there is one listener; setting another replaces it, and null silences it.
     */
    void setListener(CacheListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.CacheState status);

    void setStatus(String url, CacheItem.CacheState status);

    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean isDownloaded);

    /**
     * Whether an entry exists at all, downloaded or not; see isCached.
     */
    boolean contains(String uri);

    /**
     * True when the entry is downloaded and its file path is known.
     */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    /**
     * The full path of a file of that name in the cache directory.
     */
    String getFileName(String audioFileName);

    /**
     * The full path in the cache directory where the file of that url is stored.
     */
    String generateFileName(String url);
}
