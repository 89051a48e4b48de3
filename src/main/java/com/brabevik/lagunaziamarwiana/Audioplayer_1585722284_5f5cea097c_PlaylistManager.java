/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers start it with the ACTION_
 * intents, onHandleIntent runs each job in turn on the worker thread, and results go back as local
 * broadcasts named by the BROADCAST_ constants. The working playlist lives in the static
 * currentPlaylist: a successful load or expand replaces it, and expand and save read it. Each job
 * records a PlaylistStatus both in a field and in private preferences, so static helpers such as
 * readStatus let other components poll progress. A cancel intent is caught in onStartCommand on
 * the main thread and flags the running loader or builder.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585722284_5f5cea097c_PlaylistManager extends IntentService {
    private static final String    ACTION_LOAD                  = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.action.LOAD");
    private static final String    ACTION_EXPAND                = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.action.EXPAND");
    private static final String    ACTION_SAVE                  = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.action.SAVE");
    private static final String    ACTION_CANCEL                = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.action.CANCEL");

    private static final String    BROADCAST_PLAYLIST_LOADED    = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.broadcast.PLAYLIST_LOADED");
    private static final String    BROADCAST_PLAYLIST_NOT_LOADED= "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    private static final String    BROADCAST_PLAYLIST_SAVED     = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    private static final String    BROADCAST_PLAYLIST_EXPANDED  = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    private static final String    BROADCAST_ERROR              = "com.brabevik.lagunaziamarwiana".concat(".Audioplayer_1585722284_5f5cea097c.PlaylistManager.broadcast.ERROR");

    private static final String    EXTRA_FILENAME               = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.FILENAME");
    private static final String    EXTRA_STATUS                 = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.STATUS");
    private static final String    EXTRA_MAX_AGE_MILLISECS      = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.MAX_AGE_MILLISECS");
    private static final String    EXTRA_FILES_RES_ID           = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.FILES_RES_ID");
    private static final String    EXTRA_TITLES_RES_ID          = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.TITLES_RES_ID");
    private static final String    EXTRA_DESCRIPTIONS_RES_ID    = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.DESCRIPTIONS_RES_ID");
    private static final String    EXTRA_TRACK_TYPES_RES_ID     = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.TRACK_TYPES_RES_ID");
    private static final String    EXTRA_PLAYLIST_ID            = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.PLAYLIST_ID");
    private static final String    EXTRA_SAVE_AFTER_EXPANDING   = "com.brabevik.lagunaziamarwiana".concat(".PlaylistManager.extra.SAVE_AFTER_EXPANDING");

    /**
     * 86,400,000 ms, one day, which fits in int because it is under 2,147,483,647. It applies only
     * when a LOAD intent has no max-age extra, and createLoadIntent always sets one.
     */
    private static final long      DEFAULT_MAX_AGE              = 24 * 60 * 60 * 1000;

    /**
     * Preference file that holds the last status under PREF_STATUS; readStatus and saveStatus both
     * use it, so the service and its callers see the same value.
     */
    private static final String    PREFS_NAME                   = "com.brabevik.lagunaziamarwiana" + ".Audioplayer_1585722284_5f5cea097c.PlaylistManager";
    private static final String    PREF_STATUS                  = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE read it, and a successful load or
     * expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist        currentPlaylist;

    /**
     * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
     * thread, hence volatile, like the loader and builder fields below.
     */
    private volatile boolean       cancelled                    = false;
    /**
     * Mirrors the value last committed to preferences and is what the not-loaded and error
     * broadcasts put into EXTRA_STATUS.
     */
    private volatile PlaylistStatus     status                  = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager  broadcaster;
    /**
     * Holds the loader of the latest load or of the latest save, since savePlaylist reuses this
     * field; onStartCommand and onDestroy cancel through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audioplayer_1585722284_5f5cea097c_PlaylistManager() {
        super("Audioplayer_1585722284_5f5cea097c_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585722284_5f5cea097c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static so components can check progress without a service instance; it yields UNKNOWN when
     * the key is absent. Only saveStatus writes the key, always as an enum name, which
     * PlaylistStatus.valueOf needs, since it throws IllegalArgumentException on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585722284_5f5cea097c_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last job's state even after the
     * service has stopped; EXPANDING, for example, counts for both isSavingOrExpanding and
     * isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, but not of the EXTRA_ keys, which
     * lack the Audioplayer part.
     */
    public static String getPrefix() {
        return "com.brabevik.lagunaziamarwiana.Audioplayer_1585722284_5f5cea097c.PlaylistManager.";
    }

    /**
     * Updates the field for broadcast extras and persists the value for readStatus; saveStatus
     * uses commit, which writes synchronously, so a readStatus after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below sends through this instance, so results reach only receivers in
        // this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save, which also runs in loader, is not cancelled here; a pending or running load is
        // stopped by setting its state directly, while a builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, while onHandleIntent handles queued intents
            // one at a time on a worker thread, so a cancel has to act here to reach a job that is
            // already running. The cancel intent is still passed to super and queued, and
            // onHandleIntent then ignores it.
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING before any file work, so pollers see the job has started.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist came back.
                    // Otherwise a null playlist ends in the not-loaded broadcast, carrying
                    // whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    }
                    else {
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND rebuilds the current playlist with tracks from four string-array
                // resources, keeping its id, title, name, folder, type and date.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldId = oldPlaylist.id;
                    // All four resource IDs are required, since getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    int xmlFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int xmlTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int xmlDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int xmlTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so with the flag set it
                    // reaches savePlaylist, which then reports ERROR_SAVING; an empty filename
                    // turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // Returns, so the checks below do not report the cancel a second time.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so a cancel arriving in
                            // onStartCommand can reach it mid-build.
                            this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (builder != null) {
                                String[] xmlFilesArray = res.getStringArray(xmlFiles);
                                String[] xmlTitlesArray = res.getStringArray(xmlTitles);
                                String[] xmlDescriptionsArray = res.getStringArray(xmlDescriptions);
                                String[] xmlTrackTypesArray = res.getStringArray(xmlTrackTypes);
                                builder.name = oldPlaylist.name;
                                builder.folder = oldPlaylist.folder;
                                builder.type = oldPlaylist.type;
                                builder.date = oldPlaylist.date;
                                playlist = builder.addTracks(
                                        xmlFilesArray,
                                        xmlTitlesArray,
                                        xmlDescriptionsArray,
                                        xmlTrackTypesArray).build();
                            }
                        }
                    }
                    // A builder cancelled mid-build reports CANCELLED_EXPANDING with the old id;
                    // as in LOAD, this is checked before the result.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist that the broadcast carries.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist;
            // the intent itself carries only the filename and the id.
            Audioplayer_1585722284_5f5cea097c_PlaylistManager.currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, which tells receivers why nothing loaded.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the static playlist is replaced before sending, so receivers
            // can fetch it by the id they get.
            Audioplayer_1585722284_5f5cea097c_PlaylistManager.currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Shared by every failure and cancel path. Receivers tell these apart by EXTRA_STATUS, and the
     * filename and id extras are added only when they are known.
     */
    private void broadcastError(String filename, String oldId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, oldId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Returns null when the load was cancelled or failed, when the file is stale, or on an I/O
     * failure; in the last two cases the status says which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Kept in the field so onStartCommand and onDestroy can cancel the load while load() runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            // Shadows the field. Only the catch blocks below set it, since every path through the
            // try returns.
            PlaylistStatus status = null;
            try {
                // Age is measured from before the load starts, so time spent reading does not
                // count toward it.
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failed or cancelled loader returns null without changing the status, leaving
                // the caller's cancel check or not-loaded broadcast to report it.
                if (this.loader.isFailed() || this.loader.isCancelled()) {
                    return playlist;
                }
                // A negative age means lastModified lies after the start time, for example after a
                // clock change, and counts as stale. Example: with a max age of 86,400,000, a file
                // loaded 90,000,000 ms earlier is STALE.
                long age = start - this.loader.lastModified;
                // A max age of 0 or below skips the check entirely, as with intents from
                // createLoadIntent.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent sends the loaded broadcast
                // after this method returns.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fne) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returns so that success does not fall through to the error status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
