/*
 * Runs playlist jobs on a background worker thread: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file, each chosen
 * by the intent action in onHandleIntent. Each job records its progress as a PlaylistStatus, both
 * in a volatile field and in private SharedPreferences, so the static is* checks can read it from
 * any context without a service instance. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist becomes the static
 * currentPlaylist shared by later calls. Cancel requests are caught in onStartCommand on the main
 * thread, where they set a flag and cancel the active loader or builder.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585722286_df302cf077_PlaylistManager extends IntentService {

    /**
     * Resource ids of the four parallel string arrays (files, descriptions, titles, track types)
     * that expandPlaylist reads to add tracks; an intent without one of these extras yields 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * ERROR covers failed or cancelled loads, expands and saves.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_ERROR = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PREFIX = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used as the max age when a load intent has
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so the playlist outlives each service instance; loadPlaylist and expandPlaylist
     * replace it, while expandPlaylist and saveCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;

    /**
     * Hold the loader or builder of the job in progress so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audioplayer_1585722286_df302cf077_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585722286_df302cf077_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585722286_df302cf077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check in readPlaylist, so the file loads however old
        // it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any context;
     * with nothing stored they see UNKNOWN and return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist _currentPlaylist) {currentPlaylist = _currentPlaylist;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call can send a broadcast.
        broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the save's loader, so it is left to run
        // and only a load in progress is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * job that onHandleIntent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The worker thread handles one intent at a time, so load, expand and save never run at the
     * same moment.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                loadPlaylist(intent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                expandPlaylist(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                saveCurrentPlaylist(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Updates the field and the stored copy together; callers set the status before
     * broadcastError, which reads it.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        storeStatus("STATUS", status);
    }

    /**
     * Sends exactly one broadcast: ERROR for a null or empty filename or a cancellation, LOADED
     * with the id, or NOT_LOADED with the status readPlaylist left.
     */
    private void loadPlaylist(Intent intent) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        Playlist playlist = null;

        if (filename != null && !"".equals(filename)) {
            playlist = readPlaylist(filename, maxAgeMillisecs);
        }
        else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        // Cancellation is tested before the result, so a playlist read before a cancel arrived is
        // discarded and currentPlaylist stays as it was.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (playlist != null) {
            if (playlist != null) {
                final Intent _intent = new Intent();
                _intent.setAction(ACTION_PLAYLIST_LOADED);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                _intent.putExtra(EXTRA_FILENAME, filename);
                _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(_intent);
            }
        }
        else {
            final Intent _intent = new Intent();
            _intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            _intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // loader ended failed without throwing.
            _intent.putExtra(EXTRA_STATUS, status.name());
            _intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(_intent);
        }
    }

    // Reads the playlist file; a non-positive max age accepts a file of any age.
    private Playlist readPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load() runs, so a cancel arriving during the read reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before the read, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // With a max age of 86,400,000, a file modified 25 h earlier has age
                    // 90,000,000 and is STALE, returning null; a lastModified later than now gives
                    // a negative age and is also STALE.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before loadPlaylist broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void expandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;

        // Copied to a local because the static field can be replaced by other callers while
        // expansion runs.
        Playlist tempPlaylist = currentPlaylist;

        if (tempPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        String playlistId = tempPlaylist.id;

        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // True when the flag is set and the filename is not empty; a null filename also passes
        // this test and then ends in ERROR_SAVING inside savePlaylist.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tempPlaylist.id);
            return;
        }
        else if (tempPlaylist != null) {
            Resources res = getResources();

            if (res != null) {
                // Stored in the field so a cancel can reach it during addTracks and build.
                builder = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);

                if (builder != null) {
                    String[] files;
                    String[] descriptions;
                    String[] titles;
                    String[] trackTypes;

                    files = res.getStringArray(filesResId);
                    titles = res.getStringArray(titlesResId);
                    descriptions = res.getStringArray(descriptionsResId);
                    trackTypes = res.getStringArray(trackTypesResId);

                    // Copies the current playlist's image, label and default artist and album, so
                    // the expanded playlist keeps them.
                    builder.imageId = tempPlaylist.imageId;
                    builder.label = tempPlaylist.label;
                    builder.defaultArtist = tempPlaylist.defaultArtist;
                    builder.defaultAlbum = tempPlaylist.defaultAlbum;
                    // The arrays go in as files, titles, descriptions, trackTypes, an order that
                    // differs from the order they were fetched above.
                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }


        // Builder cancellation is tested first, so a cancelled build reports CANCELLED_EXPANDING
        // even if it returned a playlist.
        if ((builder != null) && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist, which currentPlaylist becomes.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                final Intent _intent = new Intent();
                _intent.setAction(ACTION_PLAYLIST_EXPANDED);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(_intent);
            }

            // The save runs after the EXPANDED broadcast and moves the status on to SAVED or
            // ERROR_SAVING, with its own broadcast.
            if (save) {
                savePlaylist(playlist, filename);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void saveCurrentPlaylist(Intent intent) {
        // Set before savePlaylist, so isSavingOrExpanding is true even when the save fails at
        // once.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast carrying the filename; success ends in SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This loader replaces the field, so while the status is SAVING, onDestroy finds it
            // and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        final Intent _intent = new Intent();
        _intent.setAction(ACTION_PLAYLIST_SAVED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent _intent = new Intent();
        _intent.setAction(ACTION_ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) _intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) _intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Name of the private SharedPreferences file shared by storeStatus and readStatus.
     */
    private static final String KEY = "com.brabevik.lagunaziamarwiana.Audioplayer_1585722286_df302cf077.PlaylistManager";

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(KEY, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the "STATUS" key was never written; otherwise it parses the stored name
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(KEY, MODE_PRIVATE);

        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
