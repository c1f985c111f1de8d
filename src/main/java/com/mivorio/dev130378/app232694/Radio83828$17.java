/*
 * Shows track info without metadata: only the item's title and description are kept, artist,
 * album, year and Shoutcast are blanked, then dialog 3 is swapped for dialog 2 and the event is
 * logged under an AssetFileDescriptor error label.
 */
package com.mivorio.dev130378.app232694;

final class Radio83828$17 implements Runnable
{
	final Radio83828 radio;
	final AudioItem item;

	Radio83828$17(Radio83828 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio83828.access$5200(radio);
		Radio83828.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio83828.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

}
