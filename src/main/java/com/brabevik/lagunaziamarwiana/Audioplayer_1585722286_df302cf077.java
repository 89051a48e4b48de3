/*
 * Shows the playlist's tracks in a RecyclerView, each row labelled with its cache state when the
 * cache service holds the track. On creation it registers local receivers for playlist and cache
 * broadcasts, binds to AudioCacheService and asks the playlist manager to load the saved playlist;
 * when none can be loaded it has one expanded from resources. Rows are redrawn when the service
 * connects, a playlist arrives or any cache broadcast comes in. Track info uses managed dialogs: 2
 * holds the text built by updateTrackDisplay and 3 is the progress shown while tags are read from
 * a cached file, which come back off the UI thread through setTrackInfo.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks with their cache states. A tap shows a track's info
 * (dialog 2, behind progress dialog 3 while a cached file's tags are read); a long press downloads
 * a track into the cache, or deletes its cached copy.
 */
public class Audioplayer_1585722286_df302cf077 extends Activity {

    /**
     * File names in the app's files; CACHE_FILE is handed to the cache service as its current file
     * once bound.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";

    /**
     * Read by updateTrackDisplay and onCreateDialog, and emptied by clearTrackInfo.
     */
    String itemTitle = "";
    String infoTitle = "";
    String infoAlbum = "";
    String infoArtist = "";
    String infoComment = "";
    String itemPath = "";
    /**
     * Set when dialog 2 is asked for, cleared once it shows the track.
     */
    boolean dialogPending;
    volatile String errorMessage;

    private String trackDisplay = "";
    /**
     * Kept so hideTrackInfoProgress can dismiss dialog 3; null until that dialog is first created.
     */
    private ProgressDialog progress;
    /**
     * The adapter's own copy of the playlist's tracks, replaced whenever a playlist broadcast
     * arrives.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until bound and after disconnection; each method here that uses it checks first.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection connection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder, from which the service instance in this process is
            // taken.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
            // Rows drawn before binding show bare titles, so all are redrawn now that states can
            // be read.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On NOT_LOADED a playlist is built from resources; every other action refreshes the
            // rows from the manager's current playlist.
            if (Audioplayer_1585722286_df302cf077_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                Playlist playlist = Audioplayer_1585722286_df302cf077_PlaylistManager.getCurrentPlaylist();
                tracks.clear();
                // A null playlist leaves the list empty rather than keeping old tracks.
                if (playlist != null) tracks.addAll(playlist.tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.ERROR_MESSAGE");
            // A toast appears only when the broadcast carries a message; every cache broadcast
            // redraws all rows, since any track's state may have changed.
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        // Receivers are registered before binding and before the load starts, so results sent by
        // either are not missed.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(Audioplayer_1585722286_df302cf077_PlaylistManager.ACTION_PLAYLIST_LOADED);
        playlistFilter.addAction(Audioplayer_1585722286_df302cf077_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Audioplayer_1585722286_df302cf077_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An intent matches a filter only if the filter has all its categories, and these
        // broadcasts add CATEGORY_DEFAULT, so each filter adds it too.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        // Each name gets the AudioCache broadcast prefix, giving six actions that all land in
        // cacheReceiver.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            cacheFilter.addAction("com.brabevik.lagunaziamarwiana.AudioCache.broadcast." + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(cacheReceiver, cacheFilter);

        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1585722286_df302cf077_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up, so no receiver or binding outlives the activity.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.unregisterReceiver(playlistReceiver);
        broadcaster.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * First launch: no saved playlist yet, so the bare playlist is expanded from the string arrays
     * and saved.
     */
    private void expandPlaylist() {
        // The builder gets only an id and a name; the tracks come from the expand request below.
        Audioplayer_1585722286_df302cf077_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("laguna", getString(R.string.playlist_name)).build());
        Intent intent = new Intent(Audioplayer_1585722286_df302cf077_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1585722286_df302cf077_PlaylistManager.class);
        // Resource ids, not the arrays themselves, travel in the intent, along with the file to
        // save the expanded playlist into.
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1585722286_df302cf077_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    String getRowText(AudioItem item) {
        // Only tracks the cache holds get a state suffix, so a downloading track reads "Title
        // (DOWNLOADING)"; without the service every row is the bare title.
        if (cacheService != null && cacheService.isInCache(item.path)) {
            return item.title + " (" + cacheService.getCacheItem(item.path).state + ")";
        }
        return item.title;
    }

    void showTrackInfo(AudioItem item) {
        if (cacheService != null && cacheService.hasCachedCopy(item.path)) {
            // The progress dialog stays up while tags are read from the cached file; setTrackInfo
            // closes it on failure.
            showDialog(3);
            ItemLoader.load(cacheService.getCachedPath(item.path), new TrackInfoCallback(this, item));
        } else {
            // run is called directly, so the dialog task executes on the UI thread right away.
            new ShowTrackDialogTask(this, item).run();
        }
    }

    void downloadOrDelete(AudioItem item) {
        // A long press before the service is bound does nothing.
        if (cacheService == null) return;
        if (cacheService.hasCachedCopy(item.path)) {
            cacheService.deleteCachedFile(item.path);
        } else {
            cacheService.download(item.path);
        }
    }

    /**
     * Called off the UI thread with the tags that were read.
     */
    void setTrackInfo(final AudioItem item, LoadedData data) {
        final TrackInfo info = data != null ? data.trackInfo : null;
        // No data and data without tags both count as a failure.
        if (info == null) {
            hideTrackInfoProgress();
            // Both outcomes are posted to the UI thread because this method is called off it.
            runOnUiThread(new TrackInfoFailedTask(this));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoReceiver(Audioplayer_1585722286_df302cf077.this, item).onTrackInfo(info);
                }
            });
        }
    }

    void clearTrackInfo() {
        itemTitle = "";
        infoTitle = "";
        infoAlbum = "";
        infoArtist = "";
        infoComment = "";
        itemPath = "";
    }

    /**
     * Dismisses dialog 3; may be called off the UI thread.
     */
    void hideTrackInfoProgress() {
        if (progress != null) progress.dismiss();
    }

    /**
     * Drops the old dialog 2, so that the next showDialog(2) shows this text.
     */
    void updateTrackDisplay() {
        removeDialog(2);
        // The format arguments go in the order title, artist, album, path, which
        // R.string.track_info must follow.
        trackDisplay = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, itemPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            dialogPending = false;
            // Title and message are fixed when the dialog is built, which is why
            // updateTrackDisplay removes it before new text can show.
            return new AlertDialog.Builder(this)
                    .setTitle(itemTitle)
                    .setMessage(trackDisplay)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // The reference is kept for hideTrackInfoProgress; indeterminate, so no amount is
            // shown.
            progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Any other id goes to the Activity default.
        return super.onCreateDialog(id);
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Set on each bind, since a holder is reused for other rows.
         */
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            // Listeners are attached once per view and read item at tap time, so they follow
            // rebinding.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            showTrackInfo(item);
        }

        @Override
        public boolean onLongClick(View view) {
            downloadOrDelete(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The text is recomputed on each bind, which is how notifyDataSetChanged picks up new
            // cache states.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(getRowText(holder.item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
