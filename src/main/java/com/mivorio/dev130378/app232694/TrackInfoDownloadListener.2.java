/*
 * Passes a track-info download on to the owning Radio180382: a result goes straight to
 * showTrackInfo with the stored item, and an error may record the cloud id.
 */
package com.mivorio.dev130378.app232694;

import com.mivorio.dev130378.app232694.AudioDownloader.DownloadListener;

final class TrackInfoDownloadListener implements DownloadListener
{
	final Radio180382 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Radio180382 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(final AudioResult result)
	{
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public void onError(final String cloudId, final int status)
	{
		// Only handle error statuses we know something about
		switch(status)
		{
			case -3:
			case -1:
				// Only statuses -3 and -1 store the id; any other status leaves the owner
				// unchanged.
				owner.lastBadTrackInfoHtml = cloudId;
				break;
		}
	}
}
