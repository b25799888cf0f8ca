/*
 * Runs on the UI thread to replace progress dialog 3 with tag dialog 2 for an item whose track is
 * not fetched, setting only its title and URL.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581155059_7ce0faf27e_ShowBlankTrackInfoTask implements Runnable {
   final AudioItem item;
   final Audioplayer activity;

   Audioplayer_1581155059_7ce0faf27e_ShowBlankTrackInfoTask(Audioplayer activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer.clearTrackFields(this.activity);
      // Removed before the fields are set, so fillTrackInfoView finds no view and showDialog(2)
      // builds the dialog from the new values.
      Audioplayer.resetTrackInfoDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audioplayer.fillTrackInfoView(this.activity);
      this.activity.editingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
