/*
 * Runnable that closes dialog 3 on the activity it was built with and shows a long toast saying
 * the track info could not be fetched.
 */
package com.lorridor.muzuc;

import android.widget.Toast;

final class Audioplayer_1581155059_7ce0faf27e_TrackInfoFailureTask implements Runnable {
   final Audioplayer activity;

   Audioplayer_1581155059_7ce0faf27e_TrackInfoFailureTask(Audioplayer activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
