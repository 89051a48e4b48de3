/*
 * Declares what the cache's clients can do with a track, keyed by its source URI: set its liked
 * flag, state and progress, look up its entry and paths, and start or cancel its download.
 */
package com.brabevik.lagunaziamarwiana;

/**
 * What clients of the audio cache can ask and change.
 */
public interface AudioCacheController {

    /**
     * Receives the cached file's path, not the source URI, together with the new state.
     */
    interface StatusListener {
        void onStatusChanged(String toPath, CacheItem.CacheState status);
    }

    void setItemFlag(String fromUri, boolean isLiked);

    void setItemState(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setProgressState(String fromUri, int progress, CacheItem.CacheState status);

    CacheItem getCacheItem(String fromUri);

    boolean isInCache(String fromUri);

    boolean hasCachedCopy(String fromUri);

    String getCachedPath(String fromUri);

    String getCacheDirectory();

    String getItemPath(String fromUri);

    void cancelDownload(String fromUri);

    boolean download(String fromUri);
}
