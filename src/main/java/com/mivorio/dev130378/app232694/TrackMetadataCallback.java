/*
 * Fills the radio's track-info fields from loaded metadata and the item, then starts the picture
 * download, clears scraped info, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

// Callback when metadata is loaded OK
final class TrackMetadataCallback implements MetadataCallback
{
	final AudioItem item;

	final Radio71061 radio;

	TrackMetadataCallback(Radio71061 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.clearLocalTrackMetadata();
		radio.trackInfoTitle = item.title;
		// A null metadata still shows the dialog, with artist, album and year set to empty strings
		// so no values from an earlier track remain.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.downloadTrackPicture();
		radio.showingTrackInfo = true;
		radio.clearScrapedTrackInfo();

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
