package com.mivorio.dev130378.app232694;

final class TrackInfoDownloadCallback
        implements MetadataCallback
{

    final Radio32424 radio;
    final AudioItem item;

    TrackInfoDownloadCallback(Radio32424 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStatsDownloaded(ListenerStats listenerstats)
    {
        radio.showTrackInfo(item, listenerstats);
    }

    /**
     * Only error codes -3 and -1 record a message for the radio; every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        radio.lastBadHtml = s;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
    }
}
