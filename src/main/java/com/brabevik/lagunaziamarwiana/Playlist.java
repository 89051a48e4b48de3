/*
 * Holds one playlist's fields and its tracks, and moves it between memory and a JSON file in the
 * app's files. PlaylistLoader reads or writes a whole playlist under a volatile state that another
 * thread can poll, or set to CANCELLED to stop a load. PlaylistBuilder gathers tracks from
 * parallel string arrays and then copies itself into a plain Playlist through copyFields. A loader
 * made with the no-argument constructor has no playlist to return or save until a load reaches
 * DONE.
 */
package com.brabevik.lagunaziamarwiana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's
 * files; PlaylistBuilder makes it from string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String name;
    public String folder;
    public String type;
    /**
     * These two read back as 0 when their key is absent, because optLong and optInt default to 0.
     */
    public long date;
    public int imageId;
    public String label;
    public String defaultArtist;
    public String defaultAlbum;
    /**
     * The list is final, so a load never clears an existing playlist; it fills a new Playlist and
     * swaps it in.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Copies the fields that a builder and a loader share.
     */
    private void copyFields(Playlist from) {
        // tracks is left out because it is final; build() adds the builder's entries itself.
        id = from.id;
        title = from.title;
        name = from.name;
        folder = from.folder;
        type = from.type;
        date = from.date;
        imageId = from.imageId;
        label = from.label;
        defaultArtist = from.defaultArtist;
        defaultAlbum = from.defaultAlbum;
    }

    public static class PlaylistLoader {

        /**
         * The builder reuses this enum for its own state.
         */
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * May be set to CANCELLED from another thread; a running load then stops.
         */
        public volatile State state = State.PENDING;
        /**
         * The loaded file's modification time.
         */
        public long lastModified;
        /**
         * Stays null until a load reaches DONE, unless the second constructor supplied it.
         */
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it cannot be
         * read.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, and its state stays CANCELLED.
            if (isCancelled()) return;
            state = State.RUNNING;
            // Taken before the read, so it is set even when the read then fails; File.lastModified
            // gives 0 when there is no such file.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(AppFiles.read(context, filename));
                // A cancelled load returns here or before any track and leaves the previous
                // playlist in place.
                if (isCancelled()) return;
                Playlist loaded = new Playlist();
                // optString with a null fallback gives null for an absent key, and save() stores
                // no key for a null field because JSONObject.put with a null value removes it, so
                // nulls survive a save and a load.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.type = json.optString("type", null);
                loaded.date = json.optLong("date");
                loaded.imageId = json.optInt("imageId");
                loaded.label = json.optString("label", null);
                loaded.defaultArtist = json.optString("defaultArtist", null);
                loaded.defaultAlbum = json.optString("defaultAlbum", null);
                // Unlike the keys above, "tracks" has no default: getJSONArray throws when it is
                // missing or not an array, and the load fails.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.path = track.optString("path", null);
                    item.description = track.optString("description", null);
                    item.trackType = track.optString("trackType", null);
                    loaded.tracks.add(item);
                }
                // Assigned only after every track is parsed, so getPlaylist never returns a
                // half-filled playlist.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Set even over CANCELLED; cancellation only affects load.
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("name", playlist.name).put("folder", playlist.folder).put("type", playlist.type)
                        .put("date", playlist.date).put("imageId", playlist.imageId).put("label", playlist.label)
                        .put("defaultArtist", playlist.defaultArtist).put("defaultAlbum", playlist.defaultAlbum)
                        .put("tracks", tracks);
                // Written only once the whole JSON is built, so a JSONException leaves the file as
                // it was.
                AppFiles.write(context, filename, json.toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Makes a playlist from string arrays, one track an entry; the fields set on it are copied to
     * the playlist that build() returns.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * Volatile so that cancel() from another thread stops the loop in addTracks.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() { return state == PlaylistLoader.State.PENDING; }
        public boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }
        public boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder never goes back to RUNNING.
            if (!isCancelled()) state = PlaylistLoader.State.RUNNING;
            // Missing titles fall back to the path, and missing descriptions and types to "". For
            // example, files {"a","b"} with titles {"A"} gives the titles "A" and "b". Entries
            // beyond files.length are ignored. A cancel in the middle keeps the tracks already
            // added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = i < titles.length ? titles[i] : files[i];
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.trackType = i < trackTypes.length ? trackTypes[i] : "";
                tracks.add(item);
            }
            return this;
        }

        /**
         * Takes a snapshot: the tracks go into a new list holding the same AudioItem objects, so
         * later addTracks calls do not reach a playlist built earlier.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.copyFields(this);
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) state = PlaylistLoader.State.DONE;
            return playlist;
        }
    }
}
