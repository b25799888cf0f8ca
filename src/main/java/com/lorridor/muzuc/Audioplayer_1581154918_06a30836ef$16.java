package com.lorridor.muzuc;

/**
 * This download listener is bound to one item, and completion is passed to the activity together
 * with that item.
 */
final class Audioplayer_1581154918_06a30836ef$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef$16(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audioplayer.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onMessage(String stopFilename, int status) {
        // Only status values -3 and -1 record stopFilename. All other values are ignored.
        if (status == Downloader.REFUSED || status == Downloader.FAILED) {
            this.activity.errorMessage = stopFilename;
        }
    }
}
