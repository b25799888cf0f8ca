package com.lorridor.muzuc;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track fields and editingTrackInfo stay unchanged.
 */
final class TrackInfoErrorTask implements Runnable
{
    final Audioplayer activity;

    TrackInfoErrorTask(final Audioplayer activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
