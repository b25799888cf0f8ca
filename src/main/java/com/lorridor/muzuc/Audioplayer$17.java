package com.lorridor.muzuc;

final class Audioplayer$17
    implements TrackInfoCallback
{

    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // do not show in dialog 2.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The comment is always blank here, even when track info was found.
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer.access$5100(this$0);
        // Set before dialog 2 is shown.
        this$0.editingTrackInfo = true;
        Audioplayer.access$5500(this$0);
        this$0.showDialog(2);
    }
}
