/*
 * Downloads one URI per queued intent to a local path on the IntentService worker thread and
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * Each broadcast carries the starting intent's extras plus FROM_URI. onHandleIntent reads those
 * extras, and downloadFile holds a Wi-Fi lock around DownloadUtils.download while a
 * ProgressReporter turns its callbacks into PROGRESS broadcasts. A CANCEL intent is handled on the
 * main thread in onStartCommand, and onDestroy raises the same volatile flags. The reporter hands
 * those flags back to DownloadUtils, and onHandleIntent checks them once the download returns.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package quran.tilawatequran.HazzaAlBalushi;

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

public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate; every send method goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
     * after the download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the download in progress, replaced on each download so that a cancel can reach
     * the running transfer.
     */
    ProgressReporter progressListener;
    /**
     * TIMESTAMP extra of the download being handled, or 0 when the intent had none.
     */
    private volatile long timestamp;
    /**
     * FROM_URI of the download being handled; a CANCEL naming a URI only takes effect when it
     * names this one.
     */
    private volatile String sourceUri;

    final class ProgressReporter implements DownloadUtils.ProgressListener {
        boolean cancelled;
        private String fromUri;
        /**
         * Copy of the starting intent whose extras are put on every progress broadcast.
         */
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so getBufferSize uses its floor until then.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2097152: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes gives 500,000 and so the 2,097,152 floor. Above
            // about 42.9 billion bytes the int cast saturates at Integer.MAX_VALUE.
            return Math.max((int)((double)this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the true result tells
            // DownloadUtils of the cancel.
            if (!this.cancelled) {
                FileDownloader.sendProgressBroadcast(FileDownloader.this, this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /** @noinspection unused*/
    public FileDownloader() { super("FileDownloader"); }

    /**
     * Returns the target file, null when fromUri or toPath is null or when the download throws
     * IOException. It may throw IllegalArgumentException for a directory target whose name cannot
     * be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // A directory target gets a file name guessed from the source URI; an undeterminable
            // name throws.
            if (file.isDirectory()) {
                String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, guessFileName);
            }
            // With overwrite false, an existing file is returned untouched and no DOWNLOADING
            // broadcast is sent; onHandleIntent still reports it as DOWNLOADED.
            if (overwrite || !file.exists()) {
                // A full-mode Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the
                        // lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring fails, the download goes ahead without the lock.
                            e.printStackTrace();
                        }
                    }
                    // The DOWNLOADING broadcast carries the resolved file path, which differs from
                    // TO_PATH when TO_PATH names a directory.
                    sendInitialProgressBroadcast(fromUri, file, intent);
                    progressListener = new ProgressReporter(fromUri, new Intent(intent));
                    DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                } catch (IOException e) {
                    e.printStackTrace();
                    // The error message comes from the IOException and may be null.
                    sendErrorBroadcast(fromUri, e.getMessage(), intent);
                    // a failed download yields no file
                    return null;

                } finally {
                    // isHeld keeps release from running when acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies the caller's extras, if any, first so the FROM_URI set next overrides any
            // value in them.
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", fromUri);
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled, so its reporter returns true from its next
        // progress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and has nothing to download.
        if ("quran.tilawatequran.HazzaAlBalushi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match an incoming CANCEL against this download.
        sourceUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
        timestamp = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("quran.tilawatequran.HazzaAlBalushi.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.HazzaAlBalushi.extra.OVERWRITE", true);
        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File localFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins over any result; a null file without a cancel means the ERROR broadcast
        // was already sent.
        if (cancelled) {
            sendCancelledBroadcast(sourceUri, intent);
        } else if (localFile != null) {
            sendFinishedBroadcast(sourceUri, localFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("quran.tilawatequran.HazzaAlBalushi.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI");
                long eventTimestamp = intent.getLongExtra("quran.tilawatequran.HazzaAlBalushi.extra.TIMESTAMP", 0);
                // Example: with a running timestamp of 1000, a CANCEL stamped 900 is ignored,
                // while 1000, 1500 or 0 passes; a running timestamp of 0 accepts any.
                boolean validTimestamp = eventTimestamp == 0 || timestamp == 0 || eventTimestamp >= timestamp;
                // A CANCEL with no FROM_URI cancels whatever is running. An empty one cancels
                // nothing; otherwise it must equal sourceUri and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(sourceUri, intent);
                    // Stopping the service also runs onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still queued by IntentService; onHandleIntent returns
        // at once for a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendFinishedBroadcast(String downloadedFromUri, String localFilePath, Intent intent) {
        Intent broadcast = new Intent();
        // TO_PATH set below is the resolved absolute path and overrides the caller's TO_PATH
        // extra.
        broadcast.setAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", downloadedFromUri);
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", localFilePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendInitialProgressBroadcast(String fromUri, File toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", fromUri);
        broadcast.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TO_PATH", toPath.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, taking the service as an argument, so that ProgressReporter can use the service's
     * broadcastManager.
     */
    private static void sendProgressBroadcast(FileDownloader fileDownloader, String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.HazzaAlBalushi.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.FROM_URI", fromUri);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("quran.tilawatequran.HazzaAlBalushi.extra.TOTAL_BYTES", totalBytes);
        fileDownloader.broadcastManager.sendBroadcast(intent);
    }
}
