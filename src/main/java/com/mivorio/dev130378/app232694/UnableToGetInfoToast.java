/*
 * Removes dialog 3 and shows a long toast, with the radio as its context, saying track info could
 * not be fetched.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{
	final Radio71061 radio;

	UnableToGetInfoToast(Radio71061 radio)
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
