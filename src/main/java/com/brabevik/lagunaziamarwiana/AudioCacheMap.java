/*
 * Keeps each track's cache entry by source URI in an access-ordered LinkedHashMap, so each get or
 * put moves an entry to the end and the head is the least recently used. Once a put makes the map
 * larger than the size given at construction, the head entry is dropped and its cached file is
 * deleted on a background task, with the result reported to deleteListener. State changes go to
 * statusListener with the item's file path. save turns the map into a JSON array in the app's
 * files and load reads it back, keeping the entries in use order.
 */
package com.brabevik.lagunaziamarwiana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by source URI, least recently used first. Past its size the least recently
 * used item goes, and its cached file is deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A placeholder that keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the cached files, set by AudioplayerApplication.
     */
    static String directory = "";

    /**
     * deleteListener hears about evicted files on the UI thread, where FileDeleteTask posts its
     * result; statusListener is called inside setState while this map's lock is held. Either may
     * be null, and each call checks.
     */
    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so reads through get count as use; 16 and
        // 0.75 are only the initial capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put. With size 2, adding A, B and then C
                // gives three entries, so A, the eldest, is removed and its file deleted; with
                // size 0, as in EMPTY, any new entry is removed at once.
                if (size() <= size) return false;
                // An entry without a file name gives an empty path, which deleteFile skips.
                deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        // No task is started when the item has no file name or the file is not on disk, so the
        // listener hears only about real delete attempts.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) deleteListener.onDeleteResult(fromUri, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * Copies the other map's items into this one, replacing the items of the same URIs.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, so it is not changed mid-copy; the copy
        // keeps the other map's use order.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        // Each put may evict this map's least recently used entries and delete their files once
        // the merged count passes the size.
        items.putAll(copy);
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A missing URI gives a fresh READY item that is not stored, so reading never adds an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Unlike getItem, stores the new item, so each setter creates its entry on first use; its
     * public callers are synchronized.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        obtain(fromUri).state = state;
        // The listener gets the cached file's path, which is empty while the item has no file
        // name.
        if (statusListener != null) statusListener.onStatusChanged(getPath(fromUri), state);
    }

    public synchronized void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
        obtain(fromUri).progress = progress;
        setState(fromUri, state);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized void setLiked(String fromUri, boolean liked) {
        obtain(fromUri).liked = liked;
    }

    public synchronized void setFilename(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    public synchronized boolean hasCachedCopy(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * The cached file's path, or "" for an item with no file name.
     */
    public synchronized String getPath(String fromUri) {
        return pathOf(items.get(fromUri));
    }

    private static String pathOf(CacheItem item) {
        // directory is read on each call, so paths follow whatever AudioplayerApplication set.
        return item != null && item.filename != null ? new File(directory, item.filename).getPath() : "";
    }

    /**
     * The cached file when it exists, else the URI itself.
     */
    public synchronized String getItemPath(String fromUri) {
        String path = getPath(fromUri);
        // The file's existence is checked as well as the downloaded flag, so a flagged item whose
        // file is not on disk still yields the URI.
        return hasCachedCopy(fromUri) && new File(path).exists() ? path : fromUri;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The URI's last segment, made safe for a file name, behind the URI's hash so that two URIs
     * ending alike get two files.
     */
    public String createFilename(String fromUri) {
        // Everything after the last slash is kept, the whole string when there is none, and each
        // character other than a letter, digit, dot, underscore or dash becomes an underscore: "my
        // song!.mp3" becomes "my_song_.mp3".
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Negative hashes come out as eight hex digits, since toHexString treats the value as
        // unsigned.
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /**
     * Reads a map from the app's files; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The new map uses the service's default size, not the size of the map that was saved.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // FileNotFoundException from AppFiles.read passes through unwrapped; only JSON errors
            // and bad state names are turned into IOException below.
            JSONArray array = new JSONArray(AppFiles.read(context, filename));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // obtain adds entries in file order, which save wrote in use order, so the least
                // recently used entry stays first.
                CacheItem item = map.obtain(object.getString("uri"));
                // valueOf throws IllegalArgumentException for a name not in CacheState, and the
                // whole load fails as an IOException.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.downloaded = object.getBoolean("downloaded");
                // liked and filename may be absent and default to false and null; the other keys
                // are required and getBoolean or getInt throw when they are missing.
                item.liked = object.optBoolean("liked");
                item.progress = object.getInt("progress");
                item.filename = object.optString("filename", null);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not change access order, so the file keeps the current use
            // order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null filename makes org.json drop that key, which load reads back as null.
                array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("liked", item.liked).put("progress", item.progress)
                        .put("filename", item.filename));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // JSON errors are wrapped above; failures to write come straight from AppFiles.write.
        AppFiles.write(context, filename, array.toString());
    }
}
