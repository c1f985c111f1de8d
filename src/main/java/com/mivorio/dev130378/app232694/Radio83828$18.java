/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class Radio83828$18 implements Runnable {

	final Radio83828 radio;

	Radio83828$18(Radio83828 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
