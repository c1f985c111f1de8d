package com.mivorio.dev130378.app232694;

final class Radio32424$15
        implements MetadataFetchTask.DownloadCallback
{

    final Radio32424 radio;
    final AudioItem item;

    Radio32424$15(Radio32424 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats)
    {
        radio.handleListenerStats(item, listenerstats);
    }

    /**
     * Only error codes -3 and -1 record a message for the radio; every other code is ignored.
     */
    @Override
    public final void onFailed(String s, int i)
    {
        switch (i)
        {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        radio.statsErrorMessage = s;
    }
}
