package com.mivorio.dev130378.app232694;

/**
 * Used by {@link Radio32428 Radio32428} to update UI when the track
 * metadata is retrieved.
 * 
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio32428 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio32428 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		// Close the progress dialog (id 3)
      	owner.removeDialog(3);
      	// Providers are closed first so no other track info callback fires after this result is
      	// shown.
      	owner.closeTrackInfoProviders();
        // Fill in the tags from the metadata
    	owner.trackTitle = item.title;
    	if (metadata != null)
    	{
        	owner.trackArtist = metadata.artist;
        	owner.trackAlbum = metadata.album;
        	owner.trackYear = metadata.year;
    	}
    	else
    	{
    		// Null metadata blanks the tags instead of leaving values from a previous track in the
    		// dialog.
    		owner.trackArtist = "";
    		owner.trackAlbum = "";
    		owner.trackYear = "";
    	}
    	owner.trackShoutcast = "";
    	owner.trackDescription = item.description;
    	owner.updateTrackInfoHtml();
    	// Show the result (track info dialog id 2)
    	owner.showingTrackInfo = true;
    	// The timer starts before the dialog opens, while showingTrackInfo is already true.
    	owner.startRecurringTimer();
      	owner.showDialog(2);
      	Tracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
