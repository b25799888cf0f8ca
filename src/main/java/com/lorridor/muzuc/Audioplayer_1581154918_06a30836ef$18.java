package com.lorridor.muzuc;

/**
 * Shows dialog 2 without any lookup result. Only the title and URL come from the item, and
 * the other fields are cleared. access$5500 runs before the fields are filled here.
 */
final class Audioplayer_1581154918_06a30836ef$18 implements java.lang.Runnable {
    final AudioItem item;
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef$18(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer.access$5300(this.activity);
        Audioplayer.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer.access$5100(this.activity);
        this.activity.editingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
