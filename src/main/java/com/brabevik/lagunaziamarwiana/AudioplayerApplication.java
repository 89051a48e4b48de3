package com.brabevik.lagunaziamarwiana;

import android.app.Application;

import java.io.File;

/**
 * Gives the classes that are called statically the context they need, before any component runs.
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.context = getApplicationContext();
        // The files live under the app's cache folder, which the system may clear. getItemPath
        // then falls back to the URI.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
