package com.lorridor.muzuc;

/**
 * How a download by Downloader ended, and the file it was written to.
 */
final class DownloadResult {

    /** Downloader.DOWNLOADED, FAILED, CANCELLED or REFUSED. */
    final int code;
    final String path;

    DownloadResult(int code, String path) {
        this.code = code;
        this.path = path;
    }

    boolean isSuccessful() {
        return code == Downloader.DOWNLOADED;
    }
}
