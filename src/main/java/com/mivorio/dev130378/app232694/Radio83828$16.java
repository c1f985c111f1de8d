/*
 * Fills the radio's track-info fields from the item and the fetched metadata, then swaps dialog 3
 * for dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio83828$16 implements MetadataCallback {

	final Radio83828 radio;
	final AudioItem item;

	Radio83828$16(Radio83828 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio83828.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year set blank so values
		// from an earlier track do not remain.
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
		Radio83828.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio83828.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}
