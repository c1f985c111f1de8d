/*
 * Closes dialog 3 of a Radio180381 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class Radio180381$18 implements Runnable
{
    Radio180381$18(final Radio180381 this$0)
    {
        super();

        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio180381 this$0;
}
