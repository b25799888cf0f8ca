package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f$17
    implements TrackInfoCallback {
  final Audioplayer audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f$17(Audioplayer audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audioPlayer.removeDialog(3);
    // Cleared first so no field from a previous track survives. A null info blanks artist, album
    // and year.
    Audioplayer.access$5300(audioPlayer);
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
    Audioplayer.access$5100(audioPlayer);
    // Flagged loaded before access$5500 and showDialog(2) so both see complete fields.
    audioPlayer.editingTrackInfo = true;
    Audioplayer.access$5500(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
