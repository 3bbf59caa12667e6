/*
 * An IntentService that queues download requests and handles them one at a time on its worker
 * thread. Each one writes into a .part file beside the target and renames it once complete. A
 * cancel request is recorded the moment it arrives instead of waiting in the queue, so a download
 * that is running or still queued sees it at its next check. Every broadcast copies the request's
 * extras, so receivers can match it to its URL and path.
 */
package com.velroria.lagucinta;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a cache file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.velroria.lagucinta.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.velroria.lagucinta.FileDownloader.broadcast.";

    /** URLs whose download was cancelled before or while it ran. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread right away, not after the requests queued before it, so a
        // running download can see the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A cancel intent that reaches the queue already did its work in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Writing to a separate .part file means this method only creates the target path by
        // renaming, after the whole body has been received.
        File partial = new File(target.getPath() + ".part");
        try {
            // Removing the URL uses up the cancel, so a later request for the same URL downloads
            // again.
            if (cancelled.remove(url)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            String type = connection.getContentType();
            // Fails on any status other than 200, or when the media type without parameters is in
            // the refused list; e.g. "text/html; charset=UTF-8" is checked as "text/html".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || (refused != null && type != null && refused.contains(type.split(";")[0].trim()))) {
                throw new IOException(url + ": " + connection.getResponseCode() + " " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // PROGRESS.
            long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // Cancel is checked between chunks of up to 16384 bytes, so it takes effect once
                // the current read returns.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(url)) {
                        partial.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // Sends a copy of the request with the running and total byte counts, once for
                    // each chunk written.
                    broadcast(new Intent(intent).putExtra("com.velroria.lagucinta.extra.PROGRESS_BYTES", received)
                            .putExtra("com.velroria.lagucinta.extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // renameTo returns false instead of throwing, so the failure is turned into an
            // IOException to reach the error path.
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure removes the partial file and sends ERROR with the exception's
            // message added.
            partial.delete();
            broadcast(new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()), "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including those that PROGRESS and ERROR add to their
        // copy.
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
