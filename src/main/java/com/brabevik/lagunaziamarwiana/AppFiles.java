package com.brabevik.lagunaziamarwiana;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the text files kept in the app's files: the playlist and the cache maps.
 */
final class AppFiles {

    private AppFiles() {}

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static String read(Context context, String name) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until it returns at least one byte or -1 at the end, so the loop stops
            // only at the end of the file.
            for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
            // The text is decoded as UTF-8, the same charset that write uses.
            return out.toString("UTF-8");
        }
    }

    static void write(Context context, String name, String text) throws IOException {
        // MODE_PRIVATE replaces any existing file rather than appending to it, so the text becomes
        // the whole content.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
