package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f$17
    implements TrackInfoCallback {
  final Audioplayer_1581154865_95b003bf8f audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f$17(Audioplayer_1581154865_95b003bf8f audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audioPlayer.removeDialog(3);
    // Cleared first so no field from a previous track survives. A null info blanks artist, album
    // and genre.
    Audioplayer_1581154865_95b003bf8f.clearTrackInfo(audioPlayer);
    audioPlayer.trackPath = item.path;
    if (info != null) {
      audioPlayer.artist = info.artist;
      audioPlayer.album = info.album;
      audioPlayer.genre = info.genre;
    } else {
      audioPlayer.artist = "";
      audioPlayer.album = "";
      audioPlayer.genre = "";
    }
    audioPlayer.comment = "";
    audioPlayer.trackFormat = item.format;
    Audioplayer_1581154865_95b003bf8f.updateTrackFields(audioPlayer);
    // Flagged loaded before resetDisplay() and showDialog(2) so both see complete fields.
    audioPlayer.infoLoaded = true;
    Audioplayer_1581154865_95b003bf8f.resetDisplay(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
