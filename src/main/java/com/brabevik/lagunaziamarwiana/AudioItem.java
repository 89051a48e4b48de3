package com.brabevik.lagunaziamarwiana;

/**
 * One track of a playlist; its path is where the track is fetched from.
 */
public class AudioItem {
    public String title;
    /**
     * Also the key under which the audio cache tracks the track.
     */
    public String path;
    public String description;
    public String trackType;
}
