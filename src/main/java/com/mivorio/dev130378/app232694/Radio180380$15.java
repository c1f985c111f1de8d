/*
 * Receives a MetadataFetchTask result for one AudioItem of a Radio180380. Downloaded listener
 * stats go with the item to Radio180380.showTrackInfo; on failure the HTML is kept in lastBadHtml
 * only for codes -3 and -1, and other codes are ignored.
 */
package com.mivorio.dev130378.app232694;

final class Radio180380$15 implements MetadataFetchTask.DownloadCallback
{
    Radio180380$15(final Radio180380 this$0, final AudioItem val$ai)
    {
        super();

        this.this$0 = this$0;
        this.val$ai = val$ai;
    }

    @Override
    public final void onStatsDownloaded(final ListenerStats listenerStats)
    {
        Radio180380.showTrackInfo(this$0, val$ai, listenerStats);
    }

    @Override
    public final void onDownloadFailed(final String lastBadHtml, final int n)
    {
        switch (n)
        {
            case -3:
            case -1:
                this$0.lastBadHtml = lastBadHtml;
                break;
        }
    }

    final Radio180380 this$0;
    final AudioItem val$ai;
}
