package com.lorridor.muzuc;

import android.widget.Toast;

final class Audioplayer_1581154865_95b003bf8f_TrackInfoFailureTask implements Runnable {
  final Audioplayer audioPlayer;

  Audioplayer_1581154865_95b003bf8f_TrackInfoFailureTask(Audioplayer audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  @Override
  public final void run() {
    // Track fields and editingTrackInfo are left unchanged. The player is only told via a long toast.
    audioPlayer.removeDialog(3);
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
