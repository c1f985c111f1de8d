/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the radio's
 * context.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class Radio78692$18
    implements Runnable
{

    final Radio78692 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio78692$18(Radio78692 radio78692)
    {
        radio = radio78692;
    }
}
