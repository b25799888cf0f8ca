package com.lorridor.muzuc;

/**
 * Shows dialog 2 without any lookup result. Only the title and description come from the item, and
 * the other fields are cleared. access$5500 runs before the fields are filled here.
 */
final class Audioplayer_1581154918_06a30836ef$18 implements java.lang.Runnable {
    final AudioItem item;
    final Audioplayer_1581154918_06a30836ef activity;

    Audioplayer_1581154918_06a30836ef$18(Audioplayer_1581154918_06a30836ef activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1581154918_06a30836ef.access$5300(this.activity);
        Audioplayer_1581154918_06a30836ef.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1581154918_06a30836ef.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
