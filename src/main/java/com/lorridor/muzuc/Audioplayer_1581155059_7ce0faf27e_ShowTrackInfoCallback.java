/*
 * Fills the activity's track fields from a track's tags, or blanks them when it has none, then
 * opens the track info dialog for editing; the title and URL come from the AudioItem.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e_ShowTrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audioplayer activity;

   Audioplayer_1581155059_7ce0faf27e_ShowTrackInfoCallback(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer.clearTrackFields(this.activity);
      this.activity.trackTitle = this.item.title;
      // Null track info leaves artist, album and year empty. The dialog still opens with title and
      // URL.
      if (info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      // TrackInfo reads no comment field, so the comment starts blank.
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audioplayer.fillTrackInfoView(this.activity);
      // The editing flag is set and the dialog reset before showDialog(2) is called.
      this.activity.editingTrackInfo = true;
      Audioplayer.resetTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
