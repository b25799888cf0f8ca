package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$16 implements Downloader.DownloadListener {
   final AudioItem item;
   final Audioplayer_1581155059_7ce0faf27e this$0;

   Audioplayer_1581155059_7ce0faf27e$16(Audioplayer_1581155059_7ce0faf27e activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onComplete(DownloadResult manager) {
      // Hands the finished download to the activity together with the item it was started for.
      Audioplayer_1581155059_7ce0faf27e.access$3300(this.this$0, this.item, manager);
   }

   @Override
   public final void onStatus(String manager, int errors) {
      // Only codes -3 and -1 update the activity's status message. All other codes are ignored.
      if (errors == -3 || errors == -1) {
         this.this$0.statusMessage = manager;
      }

   }
}
