package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class TrackInfoNullRunnable
        implements Runnable
{

    final Radio32424 radio;

    TrackInfoNullRunnable(Radio32424 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The 1 is the duration argument, the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
