package com.brabevik.lagunaziamarwiana;

import android.media.MediaMetadataRetriever;

/**
 * Reads a media file's tags off the UI thread.
 */
final class ItemLoader {

    interface ItemLoadListener {
        void onLoaded(LoadedData data);

        void onError(String source, int errCode);
    }

    /**
     * The file could not be opened as media.
     */
    static final int ERROR_SOURCE = -1;

    private ItemLoader() {}

    /**
     * Reports a file that cannot be opened through onError first; onLoaded always follows, with
     * null tags when the file has none.
     */
    static void load(final String path, final ItemLoadListener listener) {
        // Each call starts its own thread, and both listener methods are called on it, not on the
        // caller's thread.
        new Thread("ItemLoader") {
            @Override
            public void run() {
                TrackInfo info = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    TrackInfo tags = new TrackInfo();
                    tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    // info stays null unless at least one of the three tags is present.
                    if (tags.title != null || tags.artist != null || tags.album != null) info = tags;
                } catch (RuntimeException e) {
                    listener.onError(path, ERROR_SOURCE);
                } finally {
                    try {
                        // Released in finally, so the retriever is freed even when setDataSource
                        // throws.
                        retriever.release();
                    } catch (Exception e) {
                        // Nothing is left to free.
                    }
                }
                // Runs after release on both paths, so a failed open is followed by
                // onLoaded(null).
                listener.onLoaded(new LoadedData(info));
            }
        }.start();
    }
}
