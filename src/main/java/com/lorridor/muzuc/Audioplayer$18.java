package com.lorridor.muzuc;

final class Audioplayer$18
    implements Runnable
{

    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Opens dialog 2 with only the title and URL, and every other tag field blank, in place of the
     * progress dialog 3.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        Audioplayer.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer.access$5100(this$0);
        this$0.editingTrackInfo = true;
        this$0.showDialog(2);
    }
}
