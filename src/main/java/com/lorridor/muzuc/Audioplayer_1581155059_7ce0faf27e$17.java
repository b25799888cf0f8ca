package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audioplayer this$0;

   Audioplayer_1581155059_7ce0faf27e$17(Audioplayer activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo duration) {
      // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audioplayer.access$5300(this.this$0);
      this.this$0.trackTitle = this.item.title;
      // Null track info leaves artist, album and year empty. The dialog still opens with title and
      // URL.
      if (duration != null) {
         this.this$0.trackArtist = duration.artist;
         this.this$0.trackAlbum = duration.album;
         this.this$0.trackYear = duration.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      // The comment is always cleared, because TrackInfo supplies none here.
      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.item.url;
      Audioplayer.access$5100(this.this$0);
      this.this$0.editingTrackInfo = true;
      Audioplayer.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
