package com.lorridor.muzuc;

/**
 * Fills the activity's track fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audioplayer activity;
    
    final AudioItem item;

    TrackInfoLoadedCallback(final Audioplayer activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public void onTrackInfo(final TrackInfo trackInfo)
    {
    	activity.removeDialog(3);

        Audioplayer.clearTrackFields(activity);

        activity.trackTitle = item.title;
        // Without info, artist, album and year become empty strings, so no field keeps a previous
        // track's value.
        if (trackInfo != null)
        {
        	activity.trackArtist = trackInfo.artist;
        	activity.trackAlbum = trackInfo.album;
        	activity.trackYear = trackInfo.year;
        }
        else
        {
        	activity.trackArtist = "";
        	activity.trackAlbum = "";
        	activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer.fillTrackInfoView(activity);
        // Set only after every track field has been written, and before resetTrackInfoDialog
        // and the dialog.
        activity.editingTrackInfo = true;
        	
        Audioplayer.resetTrackInfoDialog(activity);

        activity.showDialog(2);
    }
}
