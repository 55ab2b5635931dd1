/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a WiFi lock and hands the transfer to Downloader with a DownloadProgressListener. Cancel
 * requests are checked on the main thread in onStartCommand against the current fromUri and
 * timestamp, which set the cancelled flags read by the worker and the listener. broadcastManager
 * is set in onCreate, before any broadcast.
 */
package com.selterex.normar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file
 * downloading requests in a service on a separate handler thread.
 *
 * @see IntentService
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes fromUri and timestamp for the download in progress, and
     * onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * A new listener is stored for every download, so a cancel only sets the flag of the listener
     * for the current transfer.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file untouched (no DOWNLOADING broadcast, no
     * transfer) when overwrite is false and it already exists. Returns null when fromUri or toPath
     * is null, or after an ERROR broadcast for an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URL; the
            // IllegalArgumentException for an unguessable name is not caught here.
            if (file.isDirectory()) {
                // name the file after the source URL
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null)
                    file = new File(file, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            if (!overwrite && file.exists())
                return file;

            // make sure we can access WiFi if needed
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however often it was
                    // acquired; the finally block releases only a held lock, which also covers an
                    // acquire that threw.
                    wifiLock.setReferenceCounted(false);

                    // acquiring the lock may be unsupported on some devices
                    try {
                        wifiLock.acquire();
                    }catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String filePath = file.getAbsolutePath();
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Each broadcast carries the request's extras, so receivers can match it to the
                // request that caused it.
                if (originalIntent != null)
                    localIntent.putExtras(originalIntent.getExtras());
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(localIntent);

                // The listener is stored in the field before the transfer starts, so
                // onStartCommand and onDestroy can flag it while the transfer runs.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Relays Downloader progress as PROGRESS broadcasts and answers each callback with its
     * cancelled flag. That flag is set from other threads, hence volatile.
     */
    final class DownloadProgressListener implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        final public int getBufferSize() {
            // Example: 100 MB (104857600 bytes) gives 5242880. 10 MB gives 524288, which is raised
            // to 2097152. Before setTotalBytes runs, totalBytes is 0, giving 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);    // at least 2MB, or 5% of the total
        }

        @Override
        final public boolean onProgress(long bytesDownloaded) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true goes back to the
            // caller.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        final public void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    /**
     * Each of these helpers builds a broadcast with its action, the default category and the
     * original intent's extras, then adds fromUri and its own values, which replace any copied
     * extras of the same name.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            localIntent.putExtras(originalIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(localIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the cancel at its next progress callback
        // and makes onHandleIntent report CANCELLED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand()
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the time check in onStartCommand. A
        // missing overwrite extra defaults to true.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or target, only an ERROR broadcast with the invalid-parameters message
        // is sent.
        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over the result: even a finished file then yields
        // CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                localIntent.putExtras(intent.getExtras());
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel applies when it names no URI, or names the current fromUri and passes the
            // time check; an empty URI string matches nothing.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: a cancel stamped 500 stops a download stamped 400, one stamped 300 is
                // ignored as older than the current request, and a 0 on either side passes.
                boolean timeCheck = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timeCheck)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service runs onDestroy, which sets the same flags.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to IntentService, which queues it for
        // onHandleIntent; this is why onHandleIntent returns early on ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action and extra keys shared by the start intents and by the receivers of these local
     * broadcasts.
     */
    public static final String BROADCAST_DOWNLOADING = "com.selterex.normar.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selterex.normar.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.selterex.normar.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.selterex.normar.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.selterex.normar.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_CANCEL = "com.selterex.normar.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.selterex.normar.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.selterex.normar.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.selterex.normar.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.selterex.normar.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.selterex.normar.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selterex.normar.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.selterex.normar.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.selterex.normar.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.selterex.normar.extra.TIMESTAMP";
}
