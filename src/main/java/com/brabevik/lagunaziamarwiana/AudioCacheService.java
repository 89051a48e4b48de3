/*
 * Runs an Android service that holds the AudioCacheMap for one named cache file, currentFile, and
 * coordinates helper services through intents and local broadcasts. AudioCacheLoader and
 * AudioCacheSaver do loading and saving, and their replies reach the inner receivers.
 * FileDownloader fetches files, and AudioCacheUpdater finishes downloads that were started under a
 * different cache file. Maps are shared with those helpers through the static cacheMaps registry,
 * keyed by file name. lastChangeTime and lastSaveTime decide when a save is due, and a count of
 * active downloads keeps the service in the foreground until the last one ends.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that controls the cached files in the local storage.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Wall-clock start time of the last save this service saw confirmed. isCacheChanged() compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest change seen. The status listener sets it, and so does the end
     * of a load or a merge. A save is due only while this value is later than lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Name of the file whose save is running, or empty. Saver broadcasts naming any other file are
     * ignored. startSaver will not start the same name again until a SAVED, CANCELLED or ERROR
     * broadcast clears this field.
     */
    private String savingFile;
    /**
     * Wall-clock time at which the save of savingFile started.
     */
    private long saveStartTime;
    /**
     * Name of the file that startLoader is loading, or empty. Loader replies are matched against
     * it, just as saver replies are matched against savingFile. It is cleared when that load
     * finishes for currentFile, or on a cancel, not-found or error for it.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose map is held in cacheMap. It is empty until the first
     * setCurrentFile, and the download receiver compares download tags with it.
     */
    private String currentFile = "";
    /**
     * A load that waits for the running save to end. Each of the three saver outcomes starts the
     * loader for it and then empties it.
     */
    private String pendingFile = "";
    /**
     * URIs of downloads tracked for the active count. The field is null rather than an empty set
     * when none are tracked, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Fetched in onCreate. It creates the channel and posts the progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by the start and progress notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted as running. startForegroundNotification raises it, and each
     * finish, cancel or error of a tracked download lowers it. When it reaches zero or below, it
     * is reset to 0, the map is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Counts one more download and puts the service in the foreground under the shared
     * notification id. PROGRESS updates post to the same id, so they replace this notification in
     * place.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry of maps by cache file name, shared with the loader, saver and updater
     * services. It is created on the first registration; until then it is null, and getCacheMap
     * treats that as having no map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to each AudioCacheMap that this service constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null. A null or empty
     * name does nothing. Registering again under the same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null
                ? cacheMaps.get(filename)
                : null;
    }

    /**
     * Records in the private AudioCacheService preferences, under the key notfound_ plus the name,
     * that the file is missing. loadFileIfNotMissing reads the same key and then skips that file.
     * apply() writes to disk in the background, so the caller does not wait.
     */
    private static void setNotFoundFlag(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the outcome of a save started by startSaver. Only broadcasts that name savingFile
     * are acted on. Every outcome clears savingFile and then starts any load held in pendingFile,
     * so a waiting load begins once the save ends, however it ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                // A different name comes from an earlier save whose slot was already cleared. It
                // is dropped and savingFile is left unchanged.
                if (filename != null && filename.equals(savingFile)) {
                    // Marks the cache as clean up to the save's start: a change made while it ran
                    // is past this value, so saveIfChanged() saves again.
                    lastSaveTime = saveStartTime;

                    // Inform the client that the save was completed
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Clearing the field lets startSaver start a new save of this same file later.
                    savingFile = "";
                    // Kick-start the loader if there was a previous load request
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // If that file is already loading, startLoader does nothing, and the next
                        // line still drops the request.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Inform the client that the save was cancelled
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Kick-start the loader if there was a previous load request
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Sends the generic error broadcast, whose FILE extra is empty, so clients do
                    // not learn which file failed to save.
                    broadcastError();
                    savingFile = "";
                    // Kick-start the loader if there was a previous load request
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Set in onCreate. Every client broadcast and receiver registration goes through it, so these
     * events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Starts AudioCacheSaver as a foreground service. The intent carries only the file name, so
     * the map is first registered under that name. A null or empty name or a null map does
     * nothing, and a second call for the file already being saved is ignored. saveStartTime is
     * taken at the start, so changes made during the save stay newer than it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if  (filename == null || filename.length() <= 0 || cacheMap == null) return;
        if (!filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Saves currentFile only when a change is newer than the last confirmed save. Example:
     * lastSaveTime is 1000 and a status change at 1500 makes isCacheChanged true. A save then
     * starts at 1600; once it is confirmed, lastSaveTime is 1600 and the next call does nothing.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }
    /**
     * Saves without checking for changes, and always writes the current map under whatever name is
     * given. setCurrentFile relies on this to write the outgoing map under the outgoing name
     * before switching.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Handles loader replies for two kinds of load. A normal load is started by startLoader and
     * tracked in loadingFile. A merge-and-delete load is started by loadFileIfNotMissing and
     * marked by the MERGE_AND_DELETE extra. Merge replies are not matched against loadingFile,
     * because that kind of load never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge load: the map registered under that name is folded into the current
                    // data. Only a successful merge counts as a change and is reported to clients.
                    if (intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCachedFile(filename)) {
                            // Marking the change makes the merged map get written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Re-selecting with mergePrevious true picks up the map now registered
                        // under the name. The map held until now is merged into it when the two
                        // differ.
                        selectCurrentFile(filename, true);
                        // Clear the pending load request.
                        if (filename.equals(pendingFile)) pendingFile = "";
                        // A freshly loaded file also counts as changed, so saveIfChanged writes it
                        // back after downloads end.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Only the tracked load is reported. Clearing loadingFile lets the same file
                    // be loaded again.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                // For a merge load the file is only flagged missing, so loadFileIfNotMissing does
                // not ask for it again. No client error is sent.
                if (intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE", false)) {
                    setNotFoundFlag(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
                // Errors from merge loads are ignored; only the tracked normal load reports one.
                if (!intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. loadingFile is set
     * at the start so the loader receiver can match the reply. Starting a name also satisfies a
     * pendingFile request for it. A null or empty name does nothing.
     */
    void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (!filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Folds the map loaded for another file into the current data, then drops that file. The
     * loaded map becomes cacheMap, takes in the current entries through merge, and is registered
     * under currentFile. The stored file is deleted in the background, flagged not-found and
     * removed from the registry. Returns false, changing nothing, for a null, empty or current
     * name, or when no map is registered under the name.
     */
    private boolean mergeCachedFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) return false;
        AudioCacheMap otherCache = getCacheMap(filename);
        if (otherCache == null) return false;
        if (otherCache != null) {
            // The listeners move to the loaded map because it replaces cacheMap a few lines below.
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = cacheStatusListener;
            if (otherCache != cacheMap && cacheMap != null) otherCache.merge(cacheMap);
            cacheMap = otherCache;
            registerCacheMap(currentFile, cacheMap);
        }

        // Delete the cached file
        File cachedFile = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is not used, and the flag below is set whether or not the delete succeeds.
        String cachedPath = cachedFile.getAbsolutePath();
        if (cachedFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {}
            }).execute(cachedPath);
        }
        // Set even when the file was already gone, so this name is never merged again unless the
        // flag is cleared.
        setNotFoundFlag(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Maps downloader broadcasts onto the cache. Events are taken if they name currentFile or if
     * the URI is already in the current map, and a tracked download's cancel or error is always
     * taken. Downloads for other cache files are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The AUDIO_CACHE_FILENAME extra holds the cache file that was current when
            // startDownload ran. A download started under an earlier file is still handled when
            // its URI is in the current map.
            String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item as downloading and tracks its URI so the later outcome is
                    // counted. The active count itself is raised only in
                    // startForegroundNotification.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        // Inform the client that the download is starting.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Updates the current map when the download belongs to it. A download tagged
                    // with another file whose URI is also in the current map takes both this
                    // branch and the updater branch below.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY", false)) {
                            // The pending intent given to startDownload fires here, once the file
                            // is on disk. A pending intent that was cancelled is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URI leaves the set. A download tagged with currentFile
                        // counts as tracked even when its URI is not in the set.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only tracked downloads lower the count. Example: with two downloads
                        // running, activeDownloads is 2. The first DOWNLOADED leaves 1 and the
                        // notification stays. The second leaves 0, which saves the map if changed
                        // and leaves the foreground with the notification removed.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file goes to AudioCacheUpdater. Its
                    // start intent carries the original extras plus the file name, the URI as KEY
                    // and the target path as PATH. Its replies come back through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.brabevik.lagunaziamarwiana.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // With a total of 0, the default when the extra is absent, setProgress(0,
                        // 0, false) shows no bar.
                        long progress = intent.getLongExtra("com.brabevik.lagunaziamarwiana.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brabevik.lagunaziamarwiana.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH");
                        // Only the part of the target path after the last separator is shown as
                        // the notification text.
                        String file = toPath != null ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification in place, and setOnlyAlertOnce keeps the updates silent.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI");
                // The isPending term lets a download that was tracked before a file switch still
                // lower the count, even when the current map no longer holds its URI.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    // A download queued under an earlier cache file is not put into the current map.
                    if (isCurrent || cacheMap.contains(fromUri)) cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrent || cacheMap.contains(fromUri)) cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is forwarded as given. Without one, the
                    // generic error broadcast is sent instead.
                    String errorMessage = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    // The same bookkeeping as for a cancel: the URI is untracked and the count
                    // drops, with the save and foreground exit at zero.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Finishes downloads that were handed to AudioCacheUpdater. A tracked URI leaves
     * pendingDownloads and lowers the active count, just as in FileDownloaderReceiver. SAVED is
     * reported to clients whether or not the URI was tracked. CANCELLED and ERROR are only
     * counted, never reported.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.PATH");
                    // The AUTOPLAY extras were copied into the updater's start intent from the
                    // downloader broadcast, and are read here from its reply.
                    if (intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // isPending already showed the set is non-null, so the remove below cannot run
                    // on null.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service constructs or adopts. It reports a map's delete results
     * to clients as DELETED, or as an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in order, so deleteListener is already assigned here. onCreate adds
     * the status listener. The map is replaced when the current file changes and set to null in
     * onDestroy.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional client callback that cacheStatusListener calls after its broadcast; when it is
     * null, no call is made.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Calls the client status listener with the adjusted parameters.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String toPath, CacheItem.CacheState status) {
            // Every status change counts as a cache change, so the next saveIfChanged writes the
            // map.
            lastChangeTime = System.currentTimeMillis();
            // Inform the client that the status changed
            Intent localIntent = new Intent();
            localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, which CacheState.valueOf turns back into the
            // constant.
            localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.STATUS", status.name());
            localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILE", toPath);
            localBroadcastManager.sendBroadcast(localIntent);
            if (statusListener != null) statusListener.onStatusChanged(toPath, status);
        }
    };

    /**
     * Sets the status flag on the cached (if applicable) item.
     * @param fromUri the item whose flag should be changed.
     * @param isLiked the flag value.
     */
    @Override
    public void setItemFlag(String fromUri, boolean isLiked) {
        // Like the other item setters, this does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) cacheMap.setLiked(fromUri, isLiked);
    }

    /**
     * Sets the status of a cached file to the given value.
     * @param fromUri the item whose status should be changed.
     * @param status  the new status.
     */
    @Override
    public void setItemState(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(fromUri, status);
    }

    /**
     * Creates the set on first use, because an empty set is replaced by null elsewhere. Adding a
     * URI that is already present leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public void setProgressState(String fromUri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setProgressState(fromUri, progress, status);
    }

    /**
     * Returns true if the item is already pending, already cached, or queued now. Returns false
     * when offline or given a null or empty URI. When the URI is already pending, nothing else is
     * done. The download count is raised only when the downloader is started, so the cached and
     * offline returns leave no notification behind.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the cache lookup, so a repeat request for a running download neither
        // starts a second one nor raises the count.
        if (isPending(fromUri)) return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If the file is already cached, report it as ready.
            if (!overwrite && cacheMap.hasCachedCopy(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                // The entry is reported ready only if its file still exists. Otherwise control
                // falls through and the file is downloaded again.
                if (new File(toPath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // If the device is online, start the downloader
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the downloader starts, and cancelDownload checks for it
                // when deciding whether a cancel can be sent.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File parent = new File(cacheMap.getDirectory());
                // Creates the cache directory and any missing parents. The result is not checked,
                // and it is false when the directory already exists.
                parent.mkdirs();

                // A new file name is made for the URI and stored in the map before getPath is
                // read, so TO_PATH points at that name.
                String filename = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now, so FileDownloaderReceiver
                // can later tell whether the download still belongs to the current map.
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-copy check above is skipped.
                downloadIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brabevik.lagunaziamarwiana.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises the active count and enters the foreground before the downloader starts.
                // Tracking the URI afterwards makes isPending stop a second request for it.
                startForegroundNotification(notification);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean isInCache(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public boolean hasCachedCopy(String fromUri) {
        return cacheMap != null ? cacheMap.hasCachedCopy(fromUri) : false;
    }

    @Override
    public String getCachedPath(String fromUri) {
        // These getters return empty strings for paths when there is no map.
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    @Override
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getItemPath(fromUri) : "";
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent both for downloads finished directly and for those finished by the updater, with the
     * FROM_URI and TO_PATH extras the download used.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts a merge-and-delete load of another cache file, unless that file is current or flagged
     * not found. The loader's reply goes to AudioCacheLoaderReceiver, which merges the result into
     * the current map. loadingFile is not set, so this load can run beside a normal one. A null
     * name throws, since length() is called on it first.
     */
    public void loadFileIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean isMissing = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                isMissing = preferences != null && preferences.getBoolean("notfound_" + filename, false);
            }
            if (!isMissing && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME", filename);
                intent.putExtra("com.brabevik.lagunaziamarwiana.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current cache file. Choosing the first file while currentFile is empty selects
     * it with merging, so entries gathered before any file was chosen carry over. A later switch
     * registers and saves the outgoing map under its own name, then selects the new file without
     * merging, so the two files keep separate entries. Re-choosing the current file does nothing.
     * With no map, after onDestroy, the new file is simply selected.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            selectCurrentFile(filename, false);
        }
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Sends the cancel only while the item is QUEUED or DOWNLOADING. The outcome arrives later
        // as a CANCELLED broadcast, which is what lowers the active count.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.brabevik.lagunaziamarwiana.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
                intent.putExtra("com.brabevik.lagunaziamarwiana.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brabevik.lagunaziamarwiana.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(String fromUri) {
        // A plain download: any cached copy is used as is, and nothing autoplays.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Uses the registered map for the file when one exists. Otherwise it creates an empty map and
     * starts loading the file from storage. When mergePrevious is true, the previous map's
     * entries are merged into the selected map. currentFile changes in both cases.
     */
    private void selectCurrentFile(String filename, boolean mergePrevious) {
        AudioCacheMap newCache = getCacheMap(filename);
        // With no registered map, the new empty map is registered before loading starts, so
        // getCacheMap finds it under this name while the load runs.
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // Copy the last file status to the newly selected file status.
            if (mergePrevious && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        // The loader's reply is compared with currentFile when it arrives, by which time this
        // assignment has run.
        currentFile = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service, for clients in the same
        // process.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because every receiver registration and broadcast below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (Android O). This low-importance, silent,
        // badge-free channel is the audio_cache channel that getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one. The status listener is then attached
        // to whichever map remains.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is registered once, guarded by its null field. onDestroy unregisters it
        // and nulls the field, so a later onCreate registers it again.
        if (downloaderReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty so that no save is treated as in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabevik.lagunaziamarwiana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are removed before the final save below, so this instance does not record
        // that save's result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached so a map that may remain in the static registry no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. With
            // ONLY_IF_CHANGED true, the save runs only when isCacheChanged holds, and it writes
            // the current map whatever name is used.
            String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            if (!intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoader(filename);
        } else  if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else  if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brabevik.lagunaziamarwiana.extra.AUTOPLAY_INTENT")
            );
        } else  if (action.equals("com.brabevik.lagunaziamarwiana.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the notification builder, initializing it if necessary.
     * @return the notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is kept and reused, so text and progress set for one notification carry
            // into the next build unless reset. startDownload clears the text with an empty string
            // for this reason.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns the file name portion of the input, the part after the last slash or backslash.
     * @param path the path from which the file name should be extracted.
     * @return the file name without path.
     */
    private static String getFileName(String path) {
        // A forward slash takes precedence; backslashes are searched only when there is none. For
        // example, dir/sub/x.mp3 gives x.mp3, C:\a\x.mp3 gives x.mp3, and a\b/c gives c.
        if (path == null) return "";
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) lastIndex = path.lastIndexOf('\\');
        return lastIndex >= 0 ? path.substring(lastIndex + 1) : path;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Removes the downloaded copy of an item but keeps its entry, setting it back to READY with
     * downloaded false. Returns true once the request is accepted, before the background delete
     * finishes; the outcome is broadcast later as DELETED or as an ERROR with a message. Returns
     * false when offline, with no map or URI, or with no cached copy. A file already gone is reset
     * at once, without a broadcast.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()
                && cacheMap.hasCachedCopy(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but sends an empty FILE and no message.
     * Receivers tell the two apart by the ERROR_MESSAGE extra.
     */
    void broadcastError() {
        // Inform any client that there was an error.
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error message.
     * @param fromUri      the item the error is about.
     * @param errorMessage the error message.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * False for a null URI and whenever no download is tracked.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && (fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The comparison is strict, so a change in the same millisecond a save started counts as
     * saved. Example: a change at 2000 and a save started at 2000 give false.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }
}
