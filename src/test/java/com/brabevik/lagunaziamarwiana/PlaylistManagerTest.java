/*
 * Runs one set of tests against both playlist manager services. Each manager is passed in as its
 * class plus its action and broadcast prefix. Tests drive a manager only through startService
 * intents named prefix + "action." + name. They check the broadcasts that Host.listen captures and
 * the status the manager stores in shared preferences, read back through its static readStatus.
 * The managers' static methods are called by reflection, by name, so one test body serves both
 * classes. setUp clears the current playlist, so each test starts with none in memory.
 */
package com.brabevik.lagunaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, each driven through its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for both managers, even though their action and broadcast
     * prefixes differ.
     */
    static final String EXTRA = "com.brabevik.lagunaziamarwiana.PlaylistManager.extra.";

    /**
     * "{0}" names each run after the manager class. The two classes expose their prefix through
     * differently named getters.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1585722286_df302cf077_PlaylistManager.class, Audioplayer_1585722286_df302cf077_PlaylistManager.getActionPrefix()},
                {Audioplayer_1585722284_5f5cea097c_PlaylistManager.class, Audioplayer_1585722284_5f5cea097c_PlaylistManager.getPrefix()}});
    }

    final Class<?> manager;
    final String prefix;
    Host host;
    /**
     * Filled by Host as matching broadcasts arrive. send clears it before each request, so index 0
     * is that request's first reply.
     */
    List<Intent> broadcasts;

    public PlaylistManagerTest(Class<?> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The cast makes the varargs array hold one null argument. A bare null would become the
        // array itself, and the method would be invoked with no arguments.
        call("setCurrentPlaylist", (Object) null);
    }

    /**
     * Calls the manager's static method of that name.
     */
    Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name, whatever its parameters. setAccessible
        // lets package-private or private statics be reached, and the null receiver works because
        // they are static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", host.app);
    }

    /**
     * Returns as soon as the first broadcast arrives, so later broadcasts from the same request
     * may still land in the list.
     */
    Intent send(String action, Intent intent) throws Exception {
        broadcasts.clear();
        host.app.startService(intent.setAction(prefix + "action." + action).setClass(host.app, manager));
        host.waitFor(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    /**
     * A negative maxAge leaves the extra out, so the manager's default applies. In the stale-file
     * test, a two-day-old file is STALE under the default but loads as FRESH with 0.
     */
    Intent load(long maxAge) throws Exception {
        Intent intent = new Intent().putExtra(EXTRA + "FILENAME", "list.json");
        if (maxAge >= 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return send("LOAD", intent);
    }

    /**
     * The request names the string-array resources and asks for a save afterwards, so an expand
     * that succeeds sends two broadcasts.
     */
    Intent expand(String filename) throws Exception {
        return send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * The STATUS extra is checked only when the broadcast carries it. The stored status is
     * compared every time.
     */
    void assertBroadcast(String name, PlaylistStatus status, Intent intent) throws Exception {
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        if (intent.hasExtra(EXTRA + "STATUS")) assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
        // Expansion keeps this playlist's id ("id1") and fills in the tracks from resources.
        call("setCurrentPlaylist", new Playlist.PlaylistBuilder("id1", "bare").build());
        expand("list.json");
        // send returned after PLAYLIST_EXPANDED, so this waits for the save broadcast as well.
        host.waitFor(() -> broadcasts.size() == 2);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, broadcasts.get(1));
        Playlist expanded = current();
        // After expansion, the manager's current playlist and AudioService's are the same object.
        assertSame(expanded, AudioService.playlist);
        assertEquals("id1", expanded.id);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Salt Marsh", expanded.tracks.get(1).title);
        assertEquals("https://audio.example.org/laguna/02-salt-marsh.mp3", expanded.tracks.get(1).path);

        call("setCurrentPlaylist", (Object) null);
        // The manager's own createLoadIntent supplies the extras; send then sets the action and
        // target class on it.
        Intent loaded = send("LOAD", (Intent) call("createLoadIntent", host.app, "list.json"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, current().tracks.size());
        assertEquals("Salt Marsh", current().tracks.get(1).title);
        // The description, "Track 2", is checked after the round trip through the file.
        assertEquals("Track 2", current().tracks.get(1).description);

        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "copy.json")));
        assertTrue(host.app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void missingStaleOrBrokenFilesAreNotLoaded() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load(-1));

        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id2", "old").build()).save(host.app, "list.json");
        File file = host.app.getFileStreamPath("list.json");
        // Moves the file two days into the past, which the default maximum age treats as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(-1));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, load(0));

        // Unparseable JSON makes the load fail with ERROR_LOADING rather than leave the current
        // playlist set.
        AppFiles.write(host.app, "list.json", "[broken");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, load(0));
        // A LOAD with no filename extra produces an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, send("LOAD", new Intent()));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // setUp left no current playlist, so expand and save both fail and no file is written.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, expand("list.json"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.json")));
        assertFalse(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelDuringLoadDropsTheResult() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("big", "big");
        // 20,000 tracks make the file large enough that the CANCEL sent right after LOAD arrives
        // while the load is still running.
        String[] files = new String[20000];
        Arrays.fill(files, "https://audio.example.org/laguna/track.mp3");
        builder.addTracks(files, files, files, files);
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "list.json");

        broadcasts.clear();
        host.app.startService(new Intent(prefix + "action.LOAD").setClass(host.app, manager)
                .putExtra(EXTRA + "FILENAME", "list.json"));
        host.app.startService(new Intent(prefix + "action.CANCEL").setClass(host.app, manager));
        host.waitFor(() -> !broadcasts.isEmpty());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, broadcasts.get(0));
        // The cancelled load must not set a current playlist.
        assertNull(current());
    }

    @Test
    public void statusIsReadBackFromPreferences() throws Exception {
        // Before anything is stored the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Each row is a stored status, then the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding results.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}, {"FRESH", "false", "false", "false"}};
        for (String[] row : cases) {
            // The preferences file is named after the prefix minus its last character. commit
            // writes synchronously, so the next read sees the value.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", row[0]).commit();
            assertEquals(PlaylistStatus.valueOf(row[0]), status());
            // The status name serves as the assertion message, so a failure shows which row broke.
            assertEquals(row[0], Boolean.valueOf(row[1]), call("isExpanding", host.app));
            assertEquals(row[0], Boolean.valueOf(row[2]), call("isLoadingOrExpanding", host.app));
            assertEquals(row[0], Boolean.valueOf(row[3]), call("isSavingOrExpanding", host.app));
        }
    }
}
