package com.lorridor.muzuc;

/**
 * Fills the track fields from the item's title and URL alone and clears the rest.
 * resetTrackInfoDialog runs before the fields are written, unlike in TrackInfoLoadedCallback.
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
    	Audioplayer.clearTrackFields(activity);

        Audioplayer.resetTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer.fillTrackInfoView(activity);
        activity.editingTrackInfo = true;

        activity.showDialog(2);
    }
}
