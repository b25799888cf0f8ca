package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$18 implements Runnable {
   final AudioItem item;
   final Audioplayer this$0;

   Audioplayer_1581155059_7ce0faf27e$18(Audioplayer activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer.access$5300(this.this$0);
      Audioplayer.access$5500(this.this$0);
      this.this$0.trackTitle = this.item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.item.url;
      Audioplayer.access$5100(this.this$0);
      this.this$0.editingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
