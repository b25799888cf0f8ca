package com.lorridor.muzuc;

import android.widget.Toast;

final class Audioplayer_1581155059_7ce0faf27e$19 implements Runnable {
   final Audioplayer this$0;

   Audioplayer_1581155059_7ce0faf27e$19(Audioplayer activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
