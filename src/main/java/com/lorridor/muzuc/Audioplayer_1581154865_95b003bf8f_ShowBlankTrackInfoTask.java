package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f_ShowBlankTrackInfoTask implements Runnable {
  final Audioplayer audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f_ShowBlankTrackInfoTask(Audioplayer audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Audioplayer.clearTrackFields(audioPlayer);
    // Unlike the TrackInfoCallback path, the display is reset before the fields are filled. Every
    // tag is blanked and only title and URL come from the item.
    Audioplayer.resetTrackInfoDialog(audioPlayer);
    audioPlayer.trackTitle = item.title;
    audioPlayer.trackArtist = "";
    audioPlayer.trackAlbum = "";
    audioPlayer.trackYear = "";
    audioPlayer.trackComment = "";
    audioPlayer.trackUrl = item.url;
    Audioplayer.fillTrackInfoView(audioPlayer);
    audioPlayer.editingTrackInfo = true;
    audioPlayer.showDialog(2);
  }
}
