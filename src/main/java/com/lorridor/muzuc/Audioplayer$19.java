package com.lorridor.muzuc;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{

    final Audioplayer this$0;

    Audioplayer$19(Audioplayer audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
