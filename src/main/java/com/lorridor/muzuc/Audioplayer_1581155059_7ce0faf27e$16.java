package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$16 implements Downloader.DownloadListener {
   final AudioItem item;
   final Audioplayer this$0;

   Audioplayer_1581155059_7ce0faf27e$16(Audioplayer activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadFinished(DownloadResult manager) {
      // Hands the finished download to the activity together with the item it was started for.
      Audioplayer.access$3300(this.this$0, this.item, manager);
   }

   @Override
   public final void onMessage(String manager, int errors) {
      // Only codes -3 and -1 update the activity's status message. All other codes are ignored.
      if (errors == Downloader.REFUSED || errors == Downloader.FAILED) {
         this.this$0.errorMessage = manager;
      }

   }
}
