/*
 * Hands a track's finished download to Audioplayer.onTrackDownloaded, and keeps a failed or
 * refused download's user message in the activity's errorMessage.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581154918_06a30836ef_TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef_TrackDownloadListener(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Downloader sends any failure message before the result, so errorMessage is set by the
        // time this runs.
        Audioplayer.onTrackDownloaded(this.activity, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if (code == Downloader.REFUSED || code == Downloader.FAILED) {
            this.activity.errorMessage = message;
        }
    }
}
