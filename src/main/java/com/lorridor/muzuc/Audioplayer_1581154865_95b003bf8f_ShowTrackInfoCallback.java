package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f_ShowTrackInfoCallback
    implements TrackInfoCallback {
  final Audioplayer audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f_ShowTrackInfoCallback(Audioplayer audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audioPlayer.removeDialog(3);
    // Cleared first so no field from a previous track survives. A null info blanks artist, album
    // and year.
    Audioplayer.clearTrackFields(audioPlayer);
    audioPlayer.trackTitle = item.title;
    if (info != null) {
      audioPlayer.trackArtist = info.artist;
      audioPlayer.trackAlbum = info.album;
      audioPlayer.trackYear = info.year;
    } else {
      audioPlayer.trackArtist = "";
      audioPlayer.trackAlbum = "";
      audioPlayer.trackYear = "";
    }
    audioPlayer.trackComment = "";
    audioPlayer.trackUrl = item.url;
    Audioplayer.fillTrackInfoView(audioPlayer);
    // Flagged loaded before resetTrackInfoDialog and showDialog(2) so both see complete fields.
    audioPlayer.editingTrackInfo = true;
    Audioplayer.resetTrackInfoDialog(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
