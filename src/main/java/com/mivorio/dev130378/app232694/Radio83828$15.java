/*
 * Callback for one item's metadata fetch: a successful download passes the stats to the radio, and
 * an error with code -3 or -1 stores its message in lastBadHtml.
 */
package com.mivorio.dev130378.app232694;

final class Radio83828$15 implements MetadataFetchTask.DownloadCallback {

	final Radio83828 radio;
	final AudioItem item;

	Radio83828$15(Radio83828 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ListenerStats stats) {
		Radio83828.access$3100(radio, item, stats);
	}

	@Override
	public final void onError(String message, int code) {
	label0:
		{
			if (code != -3 && code != -1) {
				break label0;
			}
			radio.lastBadHtml = message;
		}
	}
}
