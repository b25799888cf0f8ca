package com.lorridor.muzuc;

/** Shows the info dialog for a track without any fetched details. */
final   class Audioplayer$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same sequence as the track-info callback, except that every field but title and location
        // is left empty.
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        Audioplayer.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoDescription = "";
        this$0.infoLocation = item.location;
        Audioplayer.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer this$0;

    Audioplayer$18(Audioplayer activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
