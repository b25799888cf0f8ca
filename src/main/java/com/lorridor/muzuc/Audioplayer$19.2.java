package com.lorridor.muzuc;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final   class Audioplayer$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer this$0;

    Audioplayer$19(Audioplayer activity)
    {
        this$0 = activity;
    }
}
