/*
 * Opens the track info dialog for editing with only the item's title and URL, and artist, album,
 * year and comment blank.
 */
package com.lorridor.muzuc;

final class ShowBlankTrackInfoTask
    implements Runnable
{

    final Audioplayer activity;
    final AudioItem item;

    ShowBlankTrackInfoTask(Audioplayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer.clearTrackFields(activity);
        // Here the dialog is reset before the fields are set, whereas ShowTrackInfoCallback resets
        // it after filling the view.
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
