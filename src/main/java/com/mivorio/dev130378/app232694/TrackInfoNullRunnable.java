/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained, with the
 * radio as the toast's Context.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class TrackInfoNullRunnable
        implements Runnable
{

    final Radio32424 radio;

    TrackInfoNullRunnable(Radio32424 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
