package com.lorridor.muzuc;

/**
 * Fills the track fields from the item's title and URL alone and clears the rest.
 * access$5500 runs before the fields are written, unlike in TrackInfoLoadedCallback.
 */
final class EmptyTrackInfoTask implements Runnable
{
    final Audioplayer activity;
    
    final AudioItem item;

    EmptyTrackInfoTask(final Audioplayer activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
    	activity.removeDialog(3);
    	Audioplayer.access$5300(activity);

        Audioplayer.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer.access$5100(activity);
        activity.editingTrackInfo = true;

        activity.showDialog(2);
    }
}
