package com.lorridor.muzuc;

/**
 * Shows dialog 2 without any lookup result. Only the title and URL come from the item, and
 * the other fields are cleared. resetTrackInfoDialog runs before the fields are filled here.
 */
final class Audioplayer_1581154918_06a30836ef_ShowBlankTrackInfoTask implements java.lang.Runnable {
    final AudioItem item;
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef_ShowBlankTrackInfoTask(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer.clearTrackFields(this.activity);
        Audioplayer.resetTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer.fillTrackInfoView(this.activity);
        this.activity.editingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
