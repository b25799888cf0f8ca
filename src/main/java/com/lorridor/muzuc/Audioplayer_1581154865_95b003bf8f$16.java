package com.lorridor.muzuc;

final class Audioplayer_1581154865_95b003bf8f$16 implements DownloadProvider.DownloadListener {
  final Audioplayer_1581154865_95b003bf8f audioPlayer;
  final AudioItem item;

  Audioplayer_1581154865_95b003bf8f$16(Audioplayer_1581154865_95b003bf8f audioPlayer,
      AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    // All result handling is delegated to the static onDownloadResult().
    Audioplayer_1581154865_95b003bf8f.onDownloadResult(audioPlayer, item, result);
  }

  @Override
  public final void onError(String msg, int code) {
    // Only codes -3 and -1 record the message. Every other error code is dropped silently.
    if (code == -3 || code == -1) {
      audioPlayer.errorMessage = msg;
    }
  }
}
