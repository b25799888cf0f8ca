/*
 * Fills and shows track-info dialog 2 when a lookup returns. It closes dialog 3 and clears the
 * fields, takes the title and URL from the item and the artist, album and year from the result,
 * and then resets and shows the dialog. Unlike the blank-info task, it resets the dialog after
 * filling the view.
 */
package com.lorridor.muzuc;

final class Audioplayer_1581154918_06a30836ef_ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef_ShowTrackInfoCallback(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer.clearTrackFields(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title and URL.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer.fillTrackInfoView(this.activity);
        this.activity.editingTrackInfo = true;
        Audioplayer.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
