package com.mivorio.dev130378.app232694;

/**
 * Updates Track Info without metadata and closes the progress dialog.
 * 
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio32428 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio32428 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes the progress dialog and shows the track info that is known.
	 */
	@Override
	public final void run()
	{
		// Close the progress dialog (id 3)
		owner.removeDialog(3);
    	owner.closeTrackInfoProviders();
    	// Unlike the metadata path, the timer starts before the fields are filled;
    	// updateTrackInfoHtml then runs with the known title and description only.
    	owner.startRecurringTimer();
        // Show what track info we got from android asset file descriptor
    	owner.trackTitle = item.title;
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
    	owner.trackYear = "";
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.updateTrackInfoHtml();
    	// Show the result (track info dialog id 2)
    	owner.showingTrackInfo = true;
      	owner.showDialog(2);
      	Tracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
