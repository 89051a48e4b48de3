package com.brabevik.lagunaziamarwiana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {

    /**
     * The application context, set by AudioplayerApplication before any component runs.
     */
    static Context context;

    private ConnectivityChecker() {}

    public static boolean isConnected() {
        // context has to be set first; before that this throws a NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
