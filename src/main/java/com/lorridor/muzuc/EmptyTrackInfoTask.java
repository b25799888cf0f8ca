package com.lorridor.muzuc;

/**
 * Fills the track fields from the item's title and description alone and clears the rest.
 * access$5500 runs before the fields are written, unlike in TrackInfoLoadedCallback.
 */
final class EmptyTrackInfoTask implements Runnable
{
    final AudioplayerActivity activity;
    
    final AudioItem item;

    EmptyTrackInfoTask(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
    	activity.removeDialog(3);
    	AudioplayerActivity.access$5300(activity);

        AudioplayerActivity.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        AudioplayerActivity.access$5100(activity);
        activity.trackInfoLoaded = true;

        activity.showDialog(2);
    }
}
