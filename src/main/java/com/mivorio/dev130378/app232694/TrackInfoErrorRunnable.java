/*
 * Shows what the AudioItem itself holds when track info fails: after dismissing dialog 3 it fills
 * the owner's fields with the item's title and description, blanks the rest, scrolls to the top,
 * opens dialog 2 and logs an analytics event for this error path.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio32424 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(final Radio32424 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
