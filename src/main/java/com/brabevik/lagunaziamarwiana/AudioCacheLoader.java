/*
 * Runs on an IntentService worker thread: reads one saved cache map, hands it to AudioCacheService
 * under its file name, and reports the outcome as a local broadcast whose action ends in the
 * result word.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is caught apart from other read errors, so receivers can tell an
            // absent file from one that failed to read or parse, since load turns JSON errors into
            // IOException too.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
        // The flag is passed back unchanged, false when the starting intent had none, so the
        // receiver of the result can act on the same request.
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
