package com.brabevik.lagunaziamarwiana;

/**
 * What ItemLoader read from a file: its tags, or null when it has none.
 */
final class LoadedData {
    /**
     * Also null when the file could not be opened.
     */
    final TrackInfo trackInfo;

    LoadedData(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
