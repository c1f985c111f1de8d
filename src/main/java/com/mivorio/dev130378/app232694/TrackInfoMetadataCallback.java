/*
 * Handles the result of a metadata request for a radio item. It removes dialog 3, fills the
 * owner's track-info fields from the item and the metadata, and shows dialog 2.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Radio32424 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio32424 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the scroll position so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata"
                );
    }

    /**
     * Stats and errors are ignored, so on an error dialog 3 is not removed here.
     */
    @Override
    public final void onStatsDownloaded(ListenerStats stats) {
    }

    @Override
    public final void onError(String url, int code) {
    }
}
