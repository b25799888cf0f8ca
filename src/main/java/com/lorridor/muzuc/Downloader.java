package com.lorridor.muzuc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one URL over HTTP to a file, on the calling thread. The listener hears the start and
 * the progress (code DOWNLOADING or PROGRESS, with the file's path), a message for the user when
 * the transfer fails (FAILED) or the answer's MIME type is refused (REFUSED), and at last the
 * result. A failed, refused or cancelled download leaves no file behind.
 */
final class Downloader {

    interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        void onMessage(String message, int code);
    }

    static final int DOWNLOADED = 0;
    static final int DOWNLOADING = 1;
    static final int PROGRESS = 2;
    static final int FAILED = -1;
    static final int CANCELLED = -2;
    static final int REFUSED = -3;

    private final String from;
    private final String to;
    private final String accept;
    private final List<String> unacceptableMimeTypes;
    private final DownloadListener listener;
    private volatile boolean cancelled;
    /** Bytes written so far and the answer's length (-1 when not given), read on PROGRESS. */
    volatile long bytesRead;
    volatile long totalBytes = -1;

    Downloader(String from, String to, String accept, List<String> unacceptableMimeTypes, DownloadListener listener) {
        this.from = from;
        this.to = to;
        this.accept = accept;
        this.unacceptableMimeTypes = unacceptableMimeTypes;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    DownloadResult download() {
        int code = transfer();
        if (code != DOWNLOADED) {
            new File(to).delete();
        }
        DownloadResult result = new DownloadResult(code, to);
        listener.onDownloadFinished(result);
        return result;
    }

    private int transfer() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                listener.onMessage("Download of " + from + " failed: HTTP " + status, FAILED);
                return FAILED;
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                listener.onMessage(from + " answered with " + mimeType + ", not audio", REFUSED);
                return REFUSED;
            }
            totalBytes = connection.getContentLengthLong();
            listener.onMessage(to, DOWNLOADING);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[65536];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (cancelled) {
                        return CANCELLED;
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    listener.onMessage(to, PROGRESS);
                }
            }
            return cancelled ? CANCELLED : DOWNLOADED;
        } catch (IOException e) {
            listener.onMessage("Download of " + from + " failed: " + e.getMessage(), FAILED);
            return FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
