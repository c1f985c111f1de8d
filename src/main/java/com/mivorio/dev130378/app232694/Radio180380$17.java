/*
 * Fallback for a Radio180380 when an AudioItem's metadata can't be read. It closes dialog 3, fills
 * the track-info fields from the item alone with artist, album, year and shoutcast left empty, and
 * shows dialog 2.
 */
package com.mivorio.dev130378.app232694;

final class Radio180380$17 implements Runnable
{
    Radio180380$17(final Radio180380 this$0, final AudioItem val$ai)
    {
        super();

        this.this$0 = this$0;
        this.val$ai = val$ai;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio180380.hideTrackInfoProgress(this$0);
        // Unlike the metadata callback, the view is refreshed before the fields are set and before
        // showingTrackInfo changes.
        Radio180380.refreshTrackInfoView(this$0);
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        Radio180380.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio180380 this$0;
    final AudioItem val$ai;
}
