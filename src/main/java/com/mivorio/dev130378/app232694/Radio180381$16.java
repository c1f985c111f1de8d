/*
 * Fills the Radio180381 track-info fields for one AudioItem once its metadata arrives, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, while artist, album and
 * year come from the metadata or are cleared to empty strings when it is null.
 */
package com.mivorio.dev130378.app232694;

final class Radio180381$16 implements MetadataCallback
{
    Radio180381$16(final Radio180381 this$0, final AudioItem val$ai)
    {
        super();

        this.this$0 = this$0;
        this.val$ai = val$ai;
    }

    @Override
    public final void onMetadataRetrieved(final TrackMetadata trackMetadata)
    {
        this$0.removeDialog(3);
        Radio180381.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$ai.title;
        if (trackMetadata != null)
        {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, since media metadata carries no shoutcast
        // info here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        Radio180381.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio180381.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
        // This label marks the media-metadata path, as opposed to the error label in
        // Radio180381$17.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio180381 this$0;
    final AudioItem val$ai;
}
