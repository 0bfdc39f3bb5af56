package com.E.L.I.lab.dev3939.andapps070;

/**
 * Told of every status change in an {@link AudioCacheStore}.
 */
public interface CacheListener {
    /**
     * url names the entry whose state changed; status is its new state.
     */
    void onStatusChange(String url, CacheItem.CacheState status);
}
