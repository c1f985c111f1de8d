/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; a duration of 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class Radio180384$18 implements Runnable {

	final Radio180384 activity;

	Radio180384$18(Radio180384 radio180384) {
		this.activity = radio180384;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
