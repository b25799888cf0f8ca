/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, so a failed
 * lookup still ends with visible feedback.
 */
package com.lorridor.muzuc;

import android.widget.Toast;

final class Audioplayer_1581154918_06a30836ef_TrackInfoFailureTask implements java.lang.Runnable {
    final Audioplayer activity;

    Audioplayer_1581154918_06a30836ef_TrackInfoFailureTask(Audioplayer activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
