/*
 * Fills the activity's track fields from the tags in trackInfo, with the title and URL from the
 * item, then opens the track info dialog for editing.
 */
package com.lorridor.muzuc;

final class ShowTrackInfoCallback
    implements TrackInfoCallback
{

    final Audioplayer activity;
    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer.clearTrackFields(activity);
        activity.trackTitle = item.title;
        // Null means the track has no tags, as TrackInfo.read returns for a file under 128 bytes
        // or without a TAG header; the dialog still opens, with blank tag fields.
        if(trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer.fillTrackInfoView(activity);
        activity.editingTrackInfo = true;
        Audioplayer.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
