/*
 * Once metadata arrives, removes dialog 3, clears the track info, and fills the title and
 * description from the audio item and the artist, album and year from the metadata, or blanks when
 * it is null. It then refreshes the views, marks the info as showing, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio180384$16 implements MetadataCallback {

	final Radio180384 activity;
	final AudioItem audioItem;

	Radio180384$16(Radio180384 radio180384, AudioItem audioitem) {
		this.activity = radio180384;
		this.audioItem = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		Radio180384.clearTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;

		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio180384.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio180384.showTrackInfoDialogState(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
