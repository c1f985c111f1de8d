/*
 * Shows fetched metadata in the owner's track info dialog: dialog 3 is removed, owner state is
 * reset, fields are filled from the item and the metadata, and dialog 2 opens, followed by a
 * tracking event.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoMetadataListener implements MetadataCallback
{
	final Radio180382 owner;
	final AudioItem item;

	TrackInfoMetadataListener(final Radio180382 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(final MediaMetadata metaData)
	{
		owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.trackInfoTitle = item.title;

		// Null metadata still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(metaData != null)
		{
			this.owner.trackInfoArtist = metaData.artist;
			this.owner.trackInfoAlbum = metaData.album;
			this.owner.trackInfoYear = metaData.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// The refresh runs after every field is assigned, so the views show the final values
		// before dialog 2 opens.
		this.owner.refreshTrackInfoFields();

		this.owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		this.owner.showDialog(2);
		// Track successful results
		Tracker.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
