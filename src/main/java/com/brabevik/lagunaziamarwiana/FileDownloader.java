/*
 * Downloads over HTTP on the IntentService worker thread, one queued request after another. A
 * cancel request is seen on the main thread in onStartCommand, which records a time per URI; the
 * worker checks that record before a request starts and before each chunk is written, so a queued
 * or running download can stop. Data goes into a .part file that is renamed to TO_PATH only when
 * complete. Every broadcast copies the request's extras, so listeners can match it to its
 * download.
 */
package com.brabevik.lagunaziamarwiana;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one file at a time, broadcasting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR with the extras it was given.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.brabevik.lagunaziamarwiana.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel by URI: a download queued before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel reaches the download that onHandleIntent is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without its own TIMESTAMP takes the current time, so it stops every
            // download of that URI queued up to now.
            cancelTimes.put(intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI"),
                    intent.getLongExtra("com.brabevik.lagunaziamarwiana.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent still enters the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI"));
        // A request is cancelled when the last cancel for its URI is at or after its own
        // TIMESTAMP: queued at 1000 and cancelled at 1500, it stops; queued at 2000 after that
        // cancel, it runs. A request without TIMESTAMP counts as 0, so any recorded cancel stops
        // it.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.brabevik.lagunaziamarwiana.extra.TIMESTAMP", 0);
    }

    private Intent createBroadcast(Intent intent, String name) {
        Intent localIntent = new Intent("com.brabevik.lagunaziamarwiana.FileDownloader.broadcast." + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        return localIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        Intent result;
        // A request cancelled while it waited in the queue gets CANCELLED at once, with no
        // DOWNLOADING before it.
        if (isCancelled(intent)) {
            result = createBroadcast(intent, "CANCELLED");
        } else {
            broadcaster.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));
            try {
                result = createBroadcast(intent, download(intent) ? "DOWNLOADED" : "CANCELLED");
            } catch (IOException e) {
                e.printStackTrace();
                result = createBroadcast(intent, "ERROR");
                // getMessage may be null, and then so is this extra.
                result.putExtra("com.brabevik.lagunaziamarwiana.extra.ERROR_MESSAGE", e.getMessage());
            }
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Returns false when the download was cancelled. The file is written beside TO_PATH and
     * renamed once complete, so TO_PATH never holds a part of a file.
     */
    private boolean download(Intent intent) throws IOException {
        String toPath = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.TO_PATH");
        // The part file sits next to the target, so the rename stays within one folder.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.FROM_URI")).openConnection();
        try {
            String accept = intent.getStringExtra("com.brabevik.lagunaziamarwiana.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.brabevik.lagunaziamarwiana.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // Each refused entry is a prefix: "text/" refuses "text/html; charset=utf-8".
                    if (type.startsWith(mimeType))
                        throw new IOException(getString(R.string.unacceptable_content_type, type));
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastBroadcast = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel stops the copy within one 16 KB
                    // chunk; returning closes both streams and the finally block removes the part
                    // file.
                    if (isCancelled(intent)) return false;
                    out.write(buffer, 0, count);
                    progress += count;
                    // PROGRESS goes out at most every 500 ms; lastBroadcast starts at 0, so the
                    // first chunk always sends one.
                    if (System.currentTimeMillis() - lastBroadcast >= 500) {
                        lastBroadcast = System.currentTimeMillis();
                        Intent progressIntent = createBroadcast(intent, "PROGRESS");
                        progressIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.brabevik.lagunaziamarwiana.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            if (!part.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
            return true;
        } finally {
            // After a successful rename the part file no longer exists and this does nothing;
            // after an error or cancel it removes the partial data.
            part.delete();
            connection.disconnect();
        }
    }
}
