package com.brabevik.lagunaziamarwiana;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {}

    /**
     * Columns follow the view's width in landscape only.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, in pixels: its shorter side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
