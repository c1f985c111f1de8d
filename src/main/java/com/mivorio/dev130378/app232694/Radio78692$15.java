/*
 * Bridges a listener-stats download back to its Radio78692 and AudioItem: stats go to
 * Radio78692.access$3100, and a failure stores its message only for codes -3 and -1.
 */
package com.mivorio.dev130378.app232694;

final class Radio78692$15
    implements ListenerStatsTask.DownloadCallback
{

    final Radio78692 radio;
    final AudioItem item;

    @Override
    public final void onStatsDownloaded(ListenerStats listenerstats)
    {
        Radio78692.access$3100(radio, item, listenerstats);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Every other code is ignored, which leaves lastBadTrackInfoHtml unchanged.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadTrackInfoHtml = s;
            return;
        }
    }

    Radio78692$15(Radio78692 radio78692, AudioItem audioitem)
    {
        radio = radio78692;
        item = audioitem;
    }
}
