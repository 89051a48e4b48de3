package com.brabevik.lagunaziamarwiana;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy.
 */
public class CacheItem {

    /**
     * States are saved by name, so renaming one makes older cache files fail to load.
     */
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheState state = CacheState.READY;
    /**
     * True when the file named by filename holds the downloaded track.
     */
    public boolean downloaded;
    public boolean liked;
    public int progress;
    /**
     * Only a name, resolved against AudioCacheMap.directory; null means there is no file.
     */
    public String filename;

    /**
     * A new item for a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
