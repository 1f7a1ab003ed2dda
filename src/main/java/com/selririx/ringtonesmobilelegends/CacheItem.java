package com.selririx.ringtonesmobilelegends;

/**
 * One remote track in the offline cache: its state, its file and whether that file is kept.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    /** Whether the downloaded file is in the cache. */
    public volatile boolean available;
    /** The path of the cached file; "" before one is chosen. */
    public volatile String fileName = "";
    public volatile int progress;

    /** The item of an untracked uri. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
