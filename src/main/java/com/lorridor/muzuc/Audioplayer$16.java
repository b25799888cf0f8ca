package com.lorridor.muzuc;

final class Audioplayer$16
    implements Downloader.DownloadListener
{

    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audioplayer.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 replace the player's error message; any other code is ignored.
        if(i == Downloader.REFUSED || i == Downloader.FAILED)
            this$0.errorMessage = s;
    }
}
