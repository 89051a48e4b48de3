/*
 * Drives AudioCacheService under Robolectric through Host, which delivers started intents and runs
 * the main looper, with tracks served by a local TrackServer. setUp binds the service and records
 * every cache broadcast in arrival order, and awaitBroadcast polls that list until a match
 * appears. The tests cover downloads, offline and HTML refusals, cancel, delete, and cache-file
 * save, load, switch and merge. The last test checks AudioCacheMap's eviction on its own.
 */
package com.brabevik.lagunaziamarwiana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are PREFIX plus "AudioCache.action." or "AudioCache.broadcast." plus a name, and
     * extras are PREFIX plus "extra." plus a name.
     */
    static final String PREFIX = "com.brabevik.lagunaziamarwiana.";
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    Host host;
    AudioCacheService cache;
    /**
     * Tests clear this list between steps, because received returns the earliest match and would
     * otherwise find a stale broadcast.
     */
    List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.bindCacheService();
        broadcasts = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
    }

    /**
     * Polls the host for at most ten seconds, then returns the first recorded broadcast of that
     * name.
     */
    Intent awaitBroadcast(final String name) throws Exception {
        host.waitFor(() -> received(name) != null);
        return received(name);
    }

    Intent received(String name) {
        for (Intent intent : broadcasts) if ((BROADCAST + name).equals(intent.getAction())) return intent;
        return null;
    }

    /**
     * host.run delivers the start to onStartCommand at once, so the request is handled before this
     * returns.
     */
    void sendToCache(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.run();
    }

    /**
     * Clears the broadcasts afterwards so this download's DOWNLOADED cannot satisfy a later wait.
     */
    String download(TrackServer server, String path) throws Exception {
        String uri = server.uri(path);
        assertTrue(cache.download(uri));
        awaitBroadcast("DOWNLOADED");
        broadcasts.clear();
        return uri;
    }

    /**
     * Capacity 10 and no delete listener; each URI is marked DOWNLOADED without any file.
     */
    void saveMap(String filename, String... uris) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris) map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        map.save(host.app, filename);
    }

    /**
     * Starts a download under before.json and switches to after.json while it runs; returns the
     * download's target file.
     */
    File downloadThenSwitchFiles(String uri) throws Exception {
        cache.setCurrentFile("before.json");
        cache.download(uri);
        // The target path comes from the DOWNLOADING broadcast, so the download is running before
        // the switch.
        File target = new File(awaitBroadcast("DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
        cache.setCurrentFile("after.json");
        // Switching files broadcasts SAVED, as the test at 502 also shows.
        awaitBroadcast("SAVED");
        return target;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = server.uri("/track.mp3");
            assertTrue(cache.download(uri));
            // Right after download() returns the item is only QUEUED, since the host has not run
            // yet.
            assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
            assertTrue(shadowOf(cache).isLastForegroundNotificationAttached());
            awaitBroadcast("DOWNLOADED");

            assertTrue(cache.hasCachedCopy(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
            String path = cache.getCachedPath(uri);
            assertTrue(path.startsWith(cache.getCacheDirectory()));
            assertEquals(path, cache.getItemPath(uri));
            assertArrayEquals(TrackServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertEquals(path, received("DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
            List<String> states = new ArrayList<>();
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("STATUS_CHANGE")) states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
            // The status order expected across one download.
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
            assertTrue(shadowOf(cache).isForegroundStopped());

            // A second request for a cached URI still returns true and answers with
            // ALREADY_IN_CACHE for the same path.
            assertTrue(cache.download(uri));
            assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void downloadFailsOfflineAndRefusesHtml() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, download refuses at once: it returns false, starts no service,
        // records no item and shows no notification.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.download("http://127.0.0.1/offline.mp3"));
        assertFalse(cache.isInCache("http://127.0.0.1/offline.mp3"));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(manager).setActiveNetworkInfo(online);
        try (TrackServer server = new TrackServer()) {
            String uri = server.uri("/page.html");
            assertTrue(cache.download(uri));
            Intent error = awaitBroadcast("ERROR");
            // The refusal message includes the served content type.
            assertEquals(host.app.getString(R.string.unacceptable_content_type, "text/html; charset=utf-8"),
                    error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(cache.hasCachedCopy(uri));
            // getCachedPath gives a path even for an item with no file.
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final String uri = server.uri("/slow.mp3");
            cache.download(uri);
            awaitBroadcast("DOWNLOADING");
            cache.cancelDownload(uri);
            // The cancel is delivered before server.released is counted down.
            host.run();
            server.released.countDown();
            // Polls until the item turns CANCELLED, then checks that neither the file nor its
            // ".part" file is left.
            host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.hasCachedCopy(uri));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
            assertFalse(new File(cache.getCachedPath(uri) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = download(server, "/track.mp3");
            String path = cache.getCachedPath(uri);
            sendToCache("DELETE", "FROM_URI", uri);
            assertEquals(path, awaitBroadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(cache.hasCachedCopy(uri));
            // After a delete the item is back to READY, and getItemPath returns the URI itself.
            assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
            assertEquals(uri, cache.getItemPath(uri));

            String other = download(server, "/other.mp3");
            File file = new File(cache.getCachedPath(other));
            // Turns the cached file into a non-empty directory so the delete fails.
            // deleteCachedFile still returns true, the failure arrives as an ERROR broadcast, and
            // the item keeps its cached copy.
            assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
            assertTrue(cache.deleteCachedFile(other));
            assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                    awaitBroadcast("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertTrue(cache.hasCachedCopy(other));
        }
    }

    @Test
    public void cacheFilesAreSavedLoadedAndSwitched() throws Exception {
        saveMap("stored.json", "http://127.0.0.1/a.mp3");
        cache.setCurrentFile("stored.json");
        // Choosing a stored file loads it and broadcasts LOADED with its name.
        assertEquals("stored.json", awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("http://127.0.0.1/a.mp3").state);

        broadcasts.clear();
        saveMap("stored.json", "http://127.0.0.1/b.mp3");
        // An empty FILENAME reloads the current file. Both a.mp3 and b.mp3 are then present, so a
        // load adds entries rather than replacing them.
        sendToCache("LOAD_CACHE", "FILENAME", "");
        awaitBroadcast("LOADED");
        assertTrue(cache.isInCache("http://127.0.0.1/b.mp3"));
        assertTrue(cache.isInCache("http://127.0.0.1/a.mp3"));

        cache.setItemState("http://127.0.0.1/c.mp3", CacheItem.CacheState.QUEUED);
        broadcasts.clear();
        // An empty FILENAME saves to the current file, stored.json.
        sendToCache("SAVE_CACHE", "FILENAME", "");
        assertEquals("stored.json", awaitBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(AppFiles.read(host.app, "stored.json").contains("c.mp3"));
        // Called directly, right after a save; ONLY_IF_CHANGED then starts no service.
        Intent unchanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(unchanged, 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());

        broadcasts.clear();
        // Switching to a file that does not exist saves stored.json first. The ERROR broadcast
        // carries an empty FILE extra, and the old entries are gone from memory.
        cache.setCurrentFile("next.json");
        awaitBroadcast("SAVED");
        assertEquals("", awaitBroadcast("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertFalse(cache.isInCache("http://127.0.0.1/a.mp3"));
        assertTrue(AudioCacheMap.load(host.app, "stored.json").contains("http://127.0.0.1/c.mp3"));

        broadcasts.clear();
        // Unparseable content ends the load with ERROR.
        AppFiles.write(host.app, "broken.json", "{not json");
        sendToCache("LOAD_CACHE", "FILENAME", "broken.json");
        awaitBroadcast("ERROR");
    }

    @Test
    public void anotherCacheFileIsMergedThenDeleted() throws Exception {
        cache.setCurrentFile("main.json");
        saveMap("other.json", "http://127.0.0.1/merged.mp3");
        // Loading another file merges its entries and then deletes that file. A second call for
        // the missing file starts nothing.
        cache.loadFileIfNotMissing("other.json");
        assertEquals("other.json", awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isInCache("http://127.0.0.1/merged.mp3"));
        host.waitFor(() -> !host.app.getFileStreamPath("other.json").exists());
        cache.loadFileIfNotMissing("other.json");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = server.uri("/slow.mp3");
            // The download started under before.json finishes after the switch, so it is recorded
            // in before.json rather than in the current map.
            downloadThenSwitchFiles(uri);
            server.released.countDown();
            assertEquals(uri, awaitBroadcast("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
            assertFalse(cache.isInCache(uri));
            assertTrue(AudioCacheMap.load(host.app, "before.json").hasCachedCopy(uri));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void failedDownloadForAnotherCacheFileEndsTheNotification() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = server.uri("/slow.mp3");
            File target = downloadThenSwitchFiles(uri);
            // Makes the target a non-empty directory so finishing the download fails; the
            // foreground notification must still end.
            assertTrue(target.mkdir() && new File(target, "inside").createNewFile());
            server.released.countDown();
            host.waitFor(() -> shadowOf(cache).isForegroundStopped());
            assertFalse(cache.isInCache(uri));
        }
    }

    @Test
    public void controllerChangesAreBroadcast() throws Exception {
        String uri = "http://127.0.0.1/status.mp3";
        // Setting progress on an unknown URI adds it and broadcasts a DOWNLOADING STATUS_CHANGE,
        // with no cached copy yet.
        cache.setProgressState(uri, 40, CacheItem.CacheState.DOWNLOADING);
        Intent change = awaitBroadcast("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(40, cache.getCacheItem(uri).progress);
        assertTrue(cache.isInCache(uri));
        assertFalse(cache.hasCachedCopy(uri));
        assertEquals(uri, cache.getItemPath(uri));
        assertFalse(cache.isInCache("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, trace: old and kept fill the map; getItem("old") makes kept least recent, so
        // adding new evicts kept. Adding newer then evicts old, which has a file. Only old is
        // reported, with true, and its file is removed; the report is awaited because it comes
        // later.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        map.setFilename("old", "old.mp3");
        map.setDownloaded("old", true);
        File file = new File(map.getPath("old"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState("kept", CacheItem.CacheState.READY);
        map.getItem("old");
        map.setState("new", CacheItem.CacheState.READY);
        assertTrue(map.contains("old"));
        assertFalse(map.contains("kept"));
        map.setState("newer", CacheItem.CacheState.READY);
        assertFalse(map.contains("old"));
        host.waitFor(() -> !deleted.isEmpty());
        assertEquals("[old true]", deleted.toString());
        assertFalse(file.exists());
    }
}
