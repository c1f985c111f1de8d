/*
 * Receives the results of a track-info download for one item on the radio's behalf: downloaded
 * listener stats are shown directly, and some errors record the failing URL.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoDownloadCallback
        implements MetadataCallback
{

    final Radio32424 radio;
    final AudioItem item;

    TrackInfoDownloadCallback(Radio32424 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsDownloaded(ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 fall through to store the URL in lastBadHtml; any other code, such
        // as -2, returns and leaves it unchanged.
        switch (code)
        {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        radio.lastBadHtml = url;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
    }
}
