package com.mivorio.dev130378.app232694;

import android.widget.Toast;

/**
 * If Track Info cannot be retrieved this closes the progress dialog
 * and tells the user.
 * 
 */
final class TrackInfoErrorToast implements Runnable
{
	final Radio32428 owner;

	TrackInfoErrorToast (Radio32428 owner)

	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Close the progress dialog (id 3)
		owner.removeDialog(3);
		// Only the progress dialog is removed; the track info fields and providers are left
		// unchanged.
		Toast.makeText(owner,
	    		R.string.unable_to_get_track_info
	    		,Toast.LENGTH_LONG).show();
	}

}
