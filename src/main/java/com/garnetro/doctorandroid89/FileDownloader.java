/*
 * Streams one HTTP response per request to disk on the worker thread after checking the status
 * code and the optional content type. Bytes land in a .part file that is renamed onto TO_PATH only
 * once the stream ends, and every IOException deletes it and broadcasts ERROR with the message.
 * The broadcaster made in onCreate serves every request.
 */
package com.garnetro.doctorandroid89;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file at a time over HTTP from FROM_URI into TO_PATH, replacing a file already
 * there. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each carrying the request's
 * extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.doctorandroid89.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.doctorandroid89.extra.";

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // The download goes to a file beside the target, renamed once complete, so a failure
        // leaves no partial file and an existing file is only replaced by a whole one.
        final File partFile = new File(toPath + ".part");
        broadcaster.sendBroadcast(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // Optional; without it no Accept header is set here.
            final String acceptHeader = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int responseCode = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 and 404 throw
            // into the ERROR path.
            if (responseCode / 100 != 2)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lower-cased, so
            // "Audio/MPEG; charset=x" becomes "audio/mpeg" and the list must hold lower-case
            // types.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + contentType);
            // getContentLength is -1 when the length is unknown, which switches progress reports
            // to 64 KiB steps.
            final long totalBytes = connection.getContentLength();
            final InputStream input = connection.getInputStream();
            final OutputStream output = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int reportedStep = -1;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS a percent, or every 64 KiB when the length is unknown:
                    final int step = (int)(totalBytes > 0 ? progressBytes * 100 / totalBytes : progressBytes >> 16);
                    if (step != reportedStep) {
                        reportedStep = step;
                        broadcaster.sendBroadcast(result("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // Closed before the rename so every byte is flushed; finally closes both streams
                // even when a read or write throws.
                output.close();
                input.close();
            }
            // renameTo reports failure by returning false, so the failure is turned into an
            // IOException to reach the cleanup below.
            if (!partFile.renameTo(new File(toPath)))
                throw new IOException("Unable to write " + toPath);
            broadcaster.sendBroadcast(result("DOWNLOADED", intent));
        } catch (final IOException e) {
            // Also reached before any byte was written, in which case delete simply finds no file.
            partFile.delete();
            broadcaster.sendBroadcast(result("ERROR", intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies every request extra onto the result, so a receiver can tell which request it belongs
     * to.
     */
    private static Intent result(final String name, final Intent request) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
