package com.lorridor.muzuc;

/**
 * Fills the activity's info fields from the item and the lookup result, then replaces dialog 3
 * with dialog 2.
 */
final class Audioplayer_1581154918_06a30836ef$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1581154918_06a30836ef activity;

    Audioplayer_1581154918_06a30836ef$17(Audioplayer_1581154918_06a30836ef activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1581154918_06a30836ef.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty rather
        // than left over from an earlier track.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1581154918_06a30836ef.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1581154918_06a30836ef.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
