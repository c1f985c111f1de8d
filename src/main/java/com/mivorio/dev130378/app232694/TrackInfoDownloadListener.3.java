package com.mivorio.dev130378.app232694;

/**
 * Used by {@link Radio32428 Radio32428} to update UI when item is
 * downloaded.
 * 
 */
final class TrackInfoDownloadListener implements ItemCallbacks.DownloadListener
{
	final Radio32428 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio32428 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	// ItemCallbacks.DownloadListener
	@Override
	public final void onResult(AudioResult result)
	{
		owner.showTrackInfo(item, result);
	}

	// ItemCallbacks.DownloadListener
	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 keep the HTML on the owner; other error statuses are dropped
		// without updating the UI.
		switch (status)
		{
			// Keep the returned html for these error statuses
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}

}
