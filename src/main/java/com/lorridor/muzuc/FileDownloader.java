/*
 * Runs each download intent on the IntentService worker thread with a new Downloader, whose
 * listener turns its codes into broadcasts. Cancel requests are handled on the main thread. They
 * record a per-URL time in cancelTimes and stop the live Downloader through the downloader and
 * downloading fields, which both threads share.
 */
package com.lorridor.muzuc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the intent's extras back. The
 * CANCEL action stops a running download of FROM_URI and every queued one started before it.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.example.muzuc.extra.";
    private static final String BROADCAST = "com.example.muzuc.FileDownloader.broadcast.";

    // The time of the last cancel request for each URL
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private volatile Downloader downloader;
    private volatile String downloading;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches the download running on the worker thread
        if (intent != null && "com.example.muzuc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                // Entries are never removed, so a cancel also stops later queued intents for this
                // URL stamped at or below its time. Without a TIMESTAMP extra, the cancel counts
                // as made now.
                cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                Downloader running = downloader;
                // Only a download already running for this URL is stopped here; queued ones are
                // caught by the time check in onHandleIntent.
                if (running != null && from.equals(downloading)) {
                    running.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Only intents with no action start downloads. CANCEL intents, already acted on in
        // onStartCommand, also arrive here and are dropped.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            // Keeps the text of the last FAILED or REFUSED message for the ERROR broadcast,
            // because DownloadResult carries no message.
            private String message;

            @Override
            public void onDownloadFinished(DownloadResult result) {
                if (result.code == Downloader.DOWNLOADED) {
                    broadcast("DOWNLOADED", intent);
                } else if (result.code == Downloader.CANCELLED) {
                    broadcast("CANCELLED", intent);
                } else {
                    broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
                }
            }

            @Override
            public void onMessage(String text, int code) {
                if (code == Downloader.DOWNLOADING) {
                    broadcast("DOWNLOADING", intent);
                } else if (code == Downloader.PROGRESS) {
                    // onMessage runs inside download() on this thread, so downloader is still the
                    // one this listener belongs to. TOTAL_BYTES is -1 when the length is unknown.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", downloader.bytesRead)
                            .putExtra(EXTRA + "TOTAL_BYTES", downloader.totalBytes));
                } else {
                    message = text;
                }
            }
        };
        downloader = new Downloader(from, to, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"), listener);
        downloading = from;
        Long cancelTime = cancelTimes.get(from);
        // A cancel recorded at 1000 stops an intent stamped 900 or 1000 but not one stamped 1200.
        // An intent without TIMESTAMP counts as 0, so any recorded cancel for its URL stops it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)) {
            broadcast("CANCELLED", intent);
        } else if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(to).exists()) {
            // Without overwriting, a file already there counts as downloaded
            broadcast("DOWNLOADED", intent);
        } else {
            downloader.download();
        }
        // Cleared after each intent, so a later cancel for this URL only records a time.
        downloader = null;
        downloading = null;
    }

    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast carries the request's extras, so receivers can match it by FROM_URI and
        // TO_PATH.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
