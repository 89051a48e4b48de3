/*
 * Runs as a foreground IntentService that writes the cache map registered with AudioCacheService
 * under the intent's FILENAME back into the app file of that name, then reports SAVED or ERROR by
 * local broadcast; AudioCacheUpdater reuses its notification helper.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into that file, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must show a notification on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Both services that call this use the same notification id and channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, which runs before the first intent is handled, so the foreground call
        // comes as soon as the service starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no map registered under the name nothing is written and the result stays ERROR, as
        // it does when saving throws.
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
