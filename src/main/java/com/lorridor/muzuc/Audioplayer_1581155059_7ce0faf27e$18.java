package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1581155059_7ce0faf27e this$0;

   Audioplayer_1581155059_7ce0faf27e$18(Audioplayer_1581155059_7ce0faf27e activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1581155059_7ce0faf27e.access$5300(this.this$0);
      Audioplayer_1581155059_7ce0faf27e.access$5500(this.this$0);
      this.this$0.infoTitle = this.item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.item.description;
      Audioplayer_1581155059_7ce0faf27e.access$5100(this.this$0);
      this.this$0.infoDialogRequested = true;
      this.this$0.showDialog(2);
   }
}
