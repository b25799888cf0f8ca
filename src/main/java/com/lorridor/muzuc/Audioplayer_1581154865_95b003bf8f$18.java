package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f$18 implements Runnable {
  final Audioplayer audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f$18(Audioplayer audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Audioplayer.access$5300(audioPlayer);
    // Unlike the TrackInfoCallback path, the display is reset before the fields are filled. Every
    // tag is blanked and only title and URL come from the item.
    Audioplayer.access$5500(audioPlayer);
    audioPlayer.trackTitle = item.title;
    audioPlayer.trackArtist = "";
    audioPlayer.trackAlbum = "";
    audioPlayer.trackYear = "";
    audioPlayer.trackComment = "";
    audioPlayer.trackUrl = item.url;
    Audioplayer.access$5100(audioPlayer);
    audioPlayer.editingTrackInfo = true;
    audioPlayer.showDialog(2);
  }
}
