/*
 * Downloads the address in a request's extras to the file path in its extras, running requests one
 * at a time on the service's worker thread. Each step goes out as a local broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries the request's own extras. Cancels arrive
 * through onStartCommand on the main thread and go into a shared map of address to latest cancel
 * time. The worker checks that map before it starts and again between reads. A file that already
 * exists counts as downloaded unless OVERWRITE is set, and a cancelled or failed file is deleted.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address to one file per request, one request at a time, and reports each step as
 * a local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE_NAME = AudioCacheService.PACKAGE_NAME;
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";
    private static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_STEP = 64 * 1024;
    private static final int TIMEOUT_MILLIS = 30000;

    // Address -> time of its latest cancel; written on the main thread, read by the worker.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, because the worker thread is busy with the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(url != null) {
                // A cancel without a timestamp uses the current time, so it stops every request
                // for that address made before it.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                Long previous = this.cancelTimes.get(url);
                // Keeps the later of the two times: with 200 stored, a cancel stamped 100 leaves
                // 200, so an older cancel never lets through requests the newer one stopped.
                this.cancelTimes.put(url, previous != null ? Math.max(previous, time) : time);
            }
        }
        // The cancel intent still joins the queue, and onHandleIntent returns at once when it gets
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Only requests made before the cancel stop; a later request for the same address runs.
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = this.cancelTimes.get(url);
        // Example: with a cancel at 1000, a request stamped 1000 or earlier stops, while one
        // stamped 1001 runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(Intent request, String result, String errorMessage, long progressBytes, long totalBytes) {
        // The result word ends the action name, so a receiver subscribes per result, such as the
        // PROGRESS action.
        Intent intent = new Intent(PACKAGE_NAME + ".FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which address and path the event
        // belongs to.
        intent.putExtras(request.getExtras());
        if(errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        // Only PROGRESS carries byte counts; the other results have none.
        if("PROGRESS".equals(result)) {
            intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result) {
        this.broadcast(request, result, null, 0, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp reads as 0, so any recorded cancel for its address stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if(this.isCancelled(url, timestamp)) {
            this.broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        if(!intent.getBooleanExtra(PACKAGE_NAME + ".extra.OVERWRITE", false) && file.exists()) {
            this.broadcast(intent, "DOWNLOADED");
            return;
        }
        this.broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        boolean cancelled = false;
        // Set once this request writes the file, so an earlier failure leaves an existing file
        // alone.
        boolean writing = false;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(PACKAGE_NAME + ".extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300) {
                this.broadcast(intent, "ERROR", this.getString(R.string.download_error_http, code), 0, 0);
                return;
            }
            String mimeType = connection.getContentType();
            if(mimeType != null) {
                int parameters = mimeType.indexOf(';');
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                mimeType = (parameters >= 0 ? mimeType.substring(0, parameters) : mimeType).trim();
                List<String> unacceptable = intent.getStringArrayListExtra(PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES");
                if(unacceptable != null) {
                    for(String type : unacceptable) {
                        if(type.equalsIgnoreCase(mimeType)) {
                            this.broadcast(intent, "ERROR", this.getString(R.string.download_error_type, mimeType), 0, 0);
                            return;
                        }
                    }
                }
            }
            // 0 when the server sends no length.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            File parent = file.getParentFile();
            if(parent != null) {
                // If the folders can't be made, opening the output stream throws, and the
                // IOException branch reports the error.
                parent.mkdirs();
            }
            writing = true;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one buffer of data,
                    // or once a stalled read times out.
                    if(this.isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most one report per 64 KB: with full 16 KB reads, one on every fourth
                    // read. totalBytes is 0 when the length is unknown.
                    if(progressBytes - reportedBytes >= PROGRESS_STEP) {
                        this.broadcast(intent, "PROGRESS", null, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
            }
        } catch(IOException e) {
            if(writing) {
                file.delete();
            }
            this.broadcast(intent, "ERROR", this.getString(R.string.download_error_io, e.getMessage() != null ? e.getMessage() : e.toString()), 0, 0);
            return;
        } finally {
            if(connection != null) {
                // Runs on every exit, including the early ERROR returns inside the try.
                connection.disconnect();
            }
        }
        if(cancelled) {
            // The break has already closed both streams through try-with-resources, so the partial
            // file can be deleted here.
            file.delete();
            this.broadcast(intent, "CANCELLED");
        } else {
            this.broadcast(intent, "DOWNLOADED");
        }
    }
}
