/*
 * Passes a track's finished download to Audioplayer.onTrackDownloaded and stores its failure
 * messages in the activity.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e_TrackDownloadListener implements Downloader.DownloadListener {
   final AudioItem item;
   final Audioplayer activity;

   Audioplayer_1581155059_7ce0faf27e_TrackDownloadListener(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadFinished(DownloadResult result) {
      Audioplayer.onTrackDownloaded(this.activity, this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // DOWNLOADING and PROGRESS calls carry the file path, not a message, so only FAILED and
      // REFUSED codes overwrite errorMessage.
      if (code == Downloader.REFUSED || code == Downloader.FAILED) {
         this.activity.errorMessage = message;
      }

   }
}
