/*
 * Robolectric tests of the player activity's track list. Each test builds a fresh Host, binds the
 * cache service, then launches the activity and waits for rows before asserting on them. Tests
 * that need downloads first save a two-track playlist that points at a local TrackServer, so the
 * launch loads that file instead of the built-in playlist. A long press downloads a track, and a
 * second long press deletes it; a tap shows a dialog of the track's tags, read from the cached
 * copy when one exists.
 */
package com.brabevik.lagunaziamarwiana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    Host host;
    AudioCacheService cache;
    /**
     * Kept so a test can pause, stop and destroy the activity, and reach it to look up its managed
     * dialogs.
     */
    ActivityController<Audioplayer_1585722286_df302cf077> controller;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Bound before any launch so tests can ask the cache service directly whether a copy
        // exists and where it is.
        cache = host.bindCacheService();
    }

    void launch() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1585722286_df302cf077.class).setup();
        list = controller.get().findViewById(R.id.track_list);
        // Rows appear only once the playlist is loaded or expanded, so asserting right after setup
        // could find an empty list.
        host.waitFor(() -> list.getChildCount() > 0);
    }

    /**
     * A later launch: the playlist saved before holds two tracks on the given server, "Served"
     * first.
     */
    String launchWithTrack(TrackServer server) throws Exception {
        String uri = server.uri("/track.mp3");
        // Saved under the activity's own playlist file before launch, so that launch finds it; the
        // last two arrays are empty strings for both tracks.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("test", "test")
                .addTracks(new String[] {uri, server.uri("/other.mp3")}, new String[] {"Served", "Other"},
                        new String[] {"", ""}, new String[] {"", ""}).build())
                .save(host.app, Audioplayer_1585722286_df302cf077.PLAYLIST_FILE);
        launch();
        return uri;
    }

    String row(int index) {
        // The index counts attached child views, and each row is a plain TextView whose text
        // carries the title plus any state suffix.
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    /**
     * Reads the body text through the framework's standard message view id.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Assumes launchWithTrack ran, so row 0 is "Served". The label changing is not enough on its
     * own: the cache service must also report the copy.
     */
    void longPressDownload(final String uri) throws Exception {
        list.getChildAt(0).performLongClick();
        host.waitFor(() -> row(0).equals("Served (DOWNLOADED)"));
        assertTrue(cache.hasCachedCopy(uri));
    }

    @Test
    public void firstLaunchExpandsThePlaylistAndLaterLaunchesLoadIt() throws Exception {
        launch();
        // The built-in playlist has three tracks, and the default portrait layout uses one column.
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Tide", row(0));
        assertEquals("Evening Harbour", row(2));
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Waiting for SAVED matters: the next launch must find the expanded playlist on disk.
        host.waitFor(() -> Audioplayer_1585722286_df302cf077_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        controller.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second launch read the saved file, which then
        // reports FRESH.
        Audioplayer_1585722286_df302cf077_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585722286_df302cf077_PlaylistManager.readStatus(host.app));
        assertEquals("Salt Marsh", row(1));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeColumnsFollowTheWidth() throws Exception {
        launch();
        // In landscape the span count reaches two only after layout, hence the wait.
        host.waitFor(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() == 2);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and re-attaching the list forces a new layout, and the count must stay at two
        // afterwards.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void longPressDownloadsThenDeletesTheTrack() throws Exception {
        // Closing the server at the end stops it and releases any request still waiting on it.
        try (TrackServer server = new TrackServer()) {
            String uri = launchWithTrack(server);
            assertEquals("Served", row(0));
            longPressDownload(uri);
            File file = new File(cache.getCachedPath(uri));
            assertTrue(file.exists());

            // A second long press on a downloaded row removes the copy; the label drops back to
            // "(READY)" and the file is gone from disk.
            list.getChildAt(0).performLongClick();
            host.waitFor(() -> row(0).equals("Served (READY)"));
            assertFalse(file.exists());
            assertFalse(cache.hasCachedCopy(uri));
        }
    }

    @Test
    public void tapOnACachedTrackShowsItsTags() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = launchWithTrack(server);
            longPressDownload(uri);
            String path = cache.getCachedPath(uri);
            // The shadow retriever returns these tags only for this exact cached path.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tide");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Laguna Trio");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
            // Row 1 ("Other") has no cached copy, so its dialog is already the latest right after
            // the click.
            list.getChildAt(1).performClick();
            assertEquals("Other", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            list.getChildAt(0).performClick();
            // The activity shows this managed dialog, under id 3, while the tags are read in the
            // background.
            Dialog progress = shadowOf(controller.get()).getDialogById(3);
            assertTrue(progress.isShowing());
            // Waits until a newer alert replaces it as the latest, which means the read has
            // finished.
            host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertFalse(progress.isShowing());
            assertEquals("Served", shadowOf(dialog).getTitle().toString());
            // The message is the track_info string formatted with title, artist, album and the
            // track's URI.
            assertEquals(host.app.getString(R.string.track_info, "Tide", "Laguna Trio", "Coast", uri), message(dialog));
        }
    }

    @Test
    public void tapWithoutTagsOrCachedCopyShowsWhatIsKnown() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String uri = launchWithTrack(server);
            // With no cached copy, the dialog opens at once, with empty tags and only the URI.
            list.getChildAt(0).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Served", shadowOf(dialog).getTitle().toString());
            assertEquals(host.app.getString(R.string.track_info, "", "", "", uri), message(dialog));
            dialog.dismiss();

            // After the download no tags are registered for the cached path, so the tap ends in a
            // toast and the progress dialog closes.
            longPressDownload(uri);
            list.getChildAt(0).performClick();
            Dialog progress = shadowOf(controller.get()).getDialogById(3);
            host.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertFalse(progress.isShowing());
        }
    }
}
