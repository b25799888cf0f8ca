/*
 * Forwards one track's download events to the player activity. The result goes to
 * Audioplayer.onTrackDownloaded together with the track this listener was made for, and refusal or
 * failure messages become the activity's error message.
 */
package com.lorridor.muzuc;

final class TrackDownloadListener
    implements Downloader.DownloadListener
{

    final Audioplayer activity;
    final AudioItem item;

    TrackDownloadListener(Audioplayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        Audioplayer.onTrackDownloaded(activity, item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 replace the player's error message; any other code is ignored.
        if(code == Downloader.REFUSED || code == Downloader.FAILED)
            activity.errorMessage = message;
    }
}
