/*
 * Passes the listener stats for one audio item to Radio180384.showTrackInfo; on error codes -3 and
 * -1 it keeps the raw data in the activity's lastBadHtml, and ignores all other codes.
 */
package com.mivorio.dev130378.app232694;

final class Radio180384$15 implements ListenerStatsTask.DownloadCallback {

	final Radio180384 activity;
	final AudioItem audioItem;

	Radio180384$15(Radio180384 radio180384, AudioItem audioitem) {
		this.activity = radio180384;
		this.audioItem = audioitem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		Radio180384.showTrackInfo(activity, audioItem, stats);
	}

	@Override
	public final void onError(String rawData, int errCode) {
		switch (errCode) {
		case -3:
		case -1:
			activity.lastBadHtml = rawData;
			break;
		}
	}
}
