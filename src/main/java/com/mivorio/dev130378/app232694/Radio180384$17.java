/*
 * Fallback that shows the track info without metadata: after removing dialog 3 it sets only the
 * title and description from the audio item, blanks the other fields, refreshes the views, shows
 * dialog 2 and logs the error case.
 */
package com.mivorio.dev130378.app232694;

final class Radio180384$17 implements Runnable {

	final Radio180384 activity;
	final AudioItem audioItem;

	Radio180384$17(Radio180384 radio180384, AudioItem audioitem) {
		this.activity = radio180384;
		this.audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio180384.clearTrackInfo(activity);
		Radio180384.showTrackInfoDialogState(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist =  "";
		activity.trackInfoAlbum =  "";
		activity.trackInfoYear =  "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription =  audioItem.description;
		Radio180384.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
