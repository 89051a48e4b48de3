/*
 * Records one finished download in a cache map file and saves it: the map registered with
 * AudioCacheService is used when there is one, else the file is read, else an empty map is made.
 * The result goes out as a local broadcast that carries every starting extra.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a finished download (KEY, PATH) into the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, and broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.KEY");
        String path = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    // A missing file starts a new map, but a file that fails to parse still ends
                    // in ERROR through the outer catch.
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the file's name is kept; AudioCacheMap rebuilds the full path from its
            // directory, so PATH is expected to lie in that folder.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // setState also notifies the map's statusListener when one is set; a freshly loaded
            // map has none.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match the result to the KEY and PATH they asked for.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
