package com.brabevik.lagunaziamarwiana;

/**
 * Keeps the playlist that the playlist managers hand over. Playback is not part of this code.
 */
public final class AudioService {

    /**
     * volatile, so a playlist set on one thread is seen by readers on other threads. Each call
     * replaces the playlist whole.
     */
    static volatile Playlist playlist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
