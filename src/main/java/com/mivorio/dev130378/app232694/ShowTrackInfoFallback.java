/*
 * Fills the radio's track-info fields from the item alone. It clears earlier local and scraped
 * metadata, leaves artist, album, year and shoutcast empty, starts the picture download, removes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

final class ShowTrackInfoFallback implements Runnable
{
	final AudioItem item;

	final Radio71061 radio;

	ShowTrackInfoFallback(Radio71061 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearLocalTrackMetadata();
		radio.clearScrapedTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.downloadTrackPicture();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
