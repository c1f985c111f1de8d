/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be fetched; it
 * must run on a thread with a Looper.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable
{
	final Radio180382 owner;

	ShowTrackInfoFailedRunnable(final Radio180382 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
