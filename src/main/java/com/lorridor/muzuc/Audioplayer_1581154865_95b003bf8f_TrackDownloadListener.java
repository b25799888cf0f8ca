/*
 * A download callback tied to one player and one track. It hands the final result to
 * Audioplayer.onTrackDownloaded and keeps the text of refused or failed messages in the player's
 * errorMessage.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f_TrackDownloadListener implements Downloader.DownloadListener {
  final Audioplayer audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f_TrackDownloadListener(Audioplayer audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result) {
    // All result handling is delegated to the static onTrackDownloaded.
    Audioplayer.onTrackDownloaded(audioPlayer, item, result);
  }

  @Override
  public final void onMessage(String msg, int code) {
    // Messages with other codes are dropped, and a later failure message overwrites an earlier
    // one.
    if (code == Downloader.REFUSED || code == Downloader.FAILED) {
      audioPlayer.errorMessage = msg;
    }
  }
}
