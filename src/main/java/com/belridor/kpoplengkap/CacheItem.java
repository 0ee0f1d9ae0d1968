/*
 * Holds the mutable record of one cache entry: uri, cached file path, presence flag, state and an
 * int priority. empty() gives a fresh default instance, and copy() a field-by-field duplicate, so
 * a snapshot can be handed out without sharing the mutable original.
 */
package com.belridor.kpoplengkap;

/**
 * One entry of the download cache. The state names are sent in broadcasts and saved in cache
 * files, so they must not change.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri = "";
    // path of the cached file, "" if none
    public String path = "";
    // whether the file is in the cache
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    // remembered playback position, ms
    public int priority;

    /**
     * A new instance each time, because the fields are mutable.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.uri = uri;
        item.path = path;
        item.flagged = flagged;
        item.state = state;
        item.priority = priority;
        return item;
    }
}
