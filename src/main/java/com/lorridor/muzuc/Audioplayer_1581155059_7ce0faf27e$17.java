package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audioplayer_1581155059_7ce0faf27e this$0;

   Audioplayer_1581155059_7ce0faf27e$17(Audioplayer_1581155059_7ce0faf27e activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo duration) {
      // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audioplayer_1581155059_7ce0faf27e.access$5300(this.this$0);
      this.this$0.infoTitle = this.item.title;
      // Null track info leaves artist, album and year empty. The dialog still opens with title and
      // description.
      if (duration != null) {
         this.this$0.infoArtist = duration.artist;
         this.this$0.infoAlbum = duration.album;
         this.this$0.infoYear = duration.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      // The comment is always cleared, because TrackInfo supplies none here.
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.item.description;
      Audioplayer_1581155059_7ce0faf27e.access$5100(this.this$0);
      this.this$0.infoDialogRequested = true;
      Audioplayer_1581155059_7ce0faf27e.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
