package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f$18 implements Runnable {
  final Audioplayer_1581154865_95b003bf8f audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f$18(Audioplayer_1581154865_95b003bf8f audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Audioplayer_1581154865_95b003bf8f.clearTrackInfo(audioPlayer);
    // Unlike the TrackInfoCallback path, the display is reset before the fields are filled. Every
    // tag is blanked and only path and format come from the item.
    Audioplayer_1581154865_95b003bf8f.resetDisplay(audioPlayer);
    audioPlayer.trackPath = item.path;
    audioPlayer.artist = "";
    audioPlayer.album = "";
    audioPlayer.genre = "";
    audioPlayer.comment = "";
    audioPlayer.trackFormat = item.format;
    Audioplayer_1581154865_95b003bf8f.updateTrackFields(audioPlayer);
    audioPlayer.infoLoaded = true;
    audioPlayer.showDialog(2);
  }
}
