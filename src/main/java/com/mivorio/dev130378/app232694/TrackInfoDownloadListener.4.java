/*
 * Passes a completed track-info download to the radio together with the item. On error codes -3 or
 * -1 the returned content is kept in lastBadTrackInfoHtml; other codes are ignored.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoDownloadListener implements ItemCallbacks.DownloadListener
{
	final AudioItem item;

	final Radio71061 radio;

	TrackInfoDownloadListener(Radio71061 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(AudioResult audioResult)
	{
		radio.onLoadTrackInfoComplete(item, audioResult);
	}

	@Override
	public final void onDownloadError(String content, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBadTrackInfoHtml = content;
		}
	}
}
