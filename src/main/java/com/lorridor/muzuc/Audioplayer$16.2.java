package com.lorridor.muzuc;

/**
 * Listener that hands the download results for a track to the activity.
 */
final   class Audioplayer$16
    implements Downloader.DownloadListener
{

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // Forwards the result together with the item captured when this listener was created.
        Audioplayer.access$3300(this$0, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        // Only codes -3 and -1 store their message in downloadErrorMessage; other status codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            this$0.downloadErrorMessage = message;
        }
    }

    final AudioItem item;
    final Audioplayer this$0;

    Audioplayer$16(Audioplayer activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
