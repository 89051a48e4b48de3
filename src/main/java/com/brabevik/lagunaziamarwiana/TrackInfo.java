package com.brabevik.lagunaziamarwiana;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    /**
     * Each field is null when the file has no such tag.
     */
    String title;
    String album;
    String artist;
}
