package com.lorridor.muzuc;

/** Shows the info dialog for a track once its info has arrived. */
final   class Audioplayer$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null trackinfo blanks artist, album and genre so values from an earlier track do not
        // carry over. The description is always blanked.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoDescription = "";
        this$0.infoLocation = item.location;
        Audioplayer.access$5100(this$0);
        // infoReady is set only after every info field is assigned, and before showDialog.
        this$0.infoReady = true;
        Audioplayer.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer this$0;

    Audioplayer$17(Audioplayer activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
