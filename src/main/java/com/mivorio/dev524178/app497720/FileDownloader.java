package com.mivorio.dev524178.app497720;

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
 * FileDownloader downloads a file from a remote URI and stores it at a local path.
 */
public class FileDownloader extends IntentService {

    /**
     * Instructs the FileDownloader to cancel a download action if one exists that matches the from uri specified
     * in the Intent.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev524178.app497720.FileDownloader.action.CANCEL";

    /**
     * Uri of the resource to download. Required.
     */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev524178.app497720.extra.FROM_URI";

    /**
     * Path to the file where the downloaded resource will be stored. If null, the action will fail.
     */
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev524178.app497720.extra.TO_PATH";

    /**
     * Value of the Accept header when downloading the specified uri. Optional.
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev524178.app497720.extra.ACCEPT_HEADER";

    /**
     * List of unacceptable mime types. Optional.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev524178.app497720.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * True if the downloaded file should overwrite any existing content at the specified path.
     */
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev524178.app497720.extra.OVERWRITE";

    /**
     * Timestamp of the request. A cancel request whose timestamp is earlier than the timestamp of the
     * current download is ignored.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev524178.app497720.extra.TIMESTAMP";

    /**
     * Broadcast action that indicates a file is about to download.
     * Value of EXTRA_FROM_URI parameter contains the URI to be downloaded.
     * Value of EXTRA_TO_PATH parameter contains the expected file path.
     */
    public static final String ACTION_DOWNLOADING =
            "com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action that indicates a file has downloaded.
     * Value of the EXTRA_FROM_URI parameter contains the uri that was requested.
     * Value of the EXTRA_TO_PATH parameter contains the path where the file was stored.
     */
    public static final String ACTION_DOWNLOADED =
            "com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action that indicates a request to download a file is in progress.
     * <p>Value of the EXTRA_FROM_URI parameter contains the Uri that was requested.
     * <p>Value of the EXTRA_PROGRESS_BYTES contains the number of bytes that have been downloaded so far.
     * <p>Value of EXTRA_TOTAL_BYTES parameter contains the total number of bytes that must be downloaded for the
     * operation to complete.
     */
    public static final String ACTION_PROGRESS =
            "com.mivorio.dev524178.app497720.FileDownloader.broadcast.PROGRESS";

    /**
     * Number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev524178.app497720.extra.PROGRESS_BYTES";

    /**
     * Total number of bytes to be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev524178.app497720.extra.TOTAL_BYTES";

    /**
     * Broadcast action that indicates a request to download a file has been cancelled
     */
    public static final String ACTION_CANCELLED =
            "com.mivorio.dev524178.app497720.FileDownloader.broadcast.CANCELLED";

    /**
     * Message describing why the download failed.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE";

    /**
     * Broadcast action that indicates a request to download a file has failed.
     */
    public static final String ACTION_ERROR =
            "com.mivorio.dev524178.app497720.FileDownloader.broadcast.ERROR";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so they must stay volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelReported;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * A new listener is created for each download. Cancelling sets its flag as well, so the
     * running transfer sees it at its next progress callback.
     */
    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service does not end a running onHandleIntent. The flags make the next
        // onProgress return true instead.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued after it, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so a later ACTION_CANCEL can be matched against the download in progress.
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        cancelReported = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so existing files are replaced unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a cancelled transfer sends CANCELLED, never DOWNLOADED, once:
        // not again when onStartCommand reported the cancel. If an IOException hit first, ERROR
        // has already gone out as well.
        if (cancelled) {
            if (!cancelReported) broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means ERROR was already broadcast. An existing file kept with overwrite
        // false is still reported as DOWNLOADED, with no DOWNLOADING before it.
        if (destFile != null) {
            broadcastDownloaded(fromUri, destFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        // If the destination is a directory, append a guessed filename
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown out of onHandleIntent rather than broadcast, so listeners get no ERROR
                // for this case.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // Returns early, before any wifi lock is taken or any broadcast is sent.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        // Acquire a WifiLock to keep the wifi radio on during the download
        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Without reference counting, the single release in finally frees the lock however
            // often it was acquired.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // Devices that don't support the lock download without it.
                e.printStackTrace();
            }
        }

        try {
            String toPathAbs = destFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathAbs, originalIntent);

            // The listener gets its own copy of the request intent to attach to progress
            // broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // The finally block still runs, so the lock is released before the file is returned.
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                // Cancel this request if this intent was not sent before any more recent downloads
                boolean cancelThis = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||. A null uri cancels whatever is running, whatever the
                // timestamps. An empty uri never matches. Example: a cancel stamped 100 is ignored
                // while a download stamped 200 runs; a timestamp of 0 on either side always
                // matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelThis) {
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;

                    // Reports the uri of the running download, which is the only one known when
                    // the request's uri was null. Downloads queued behind it still run.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the uri and path put after them win over any
        // same-named extras. The other broadcast helpers follow the same order.
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel-all request may carry no extras at all.
        if (originalIntent != null && originalIntent.getExtras() != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays byte counts as PROGRESS broadcasts and passes the cancel flag back through
     * onProgress.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total or every 2 MB, whichever is larger
        @Override
        public final int getProgressInterval() {
            // Example: a 104,857,600-byte file gives 5,242,880 bytes between reports. A 10 MB
            // file, or an unknown total of 0, gives the 2,097,152-byte floor.
            return Math.max((int) (((double) totalBytes) * .05D), 2 * 1048576);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // No PROGRESS broadcast is sent once cancelled. Returning true tells the caller to
            // stop.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
