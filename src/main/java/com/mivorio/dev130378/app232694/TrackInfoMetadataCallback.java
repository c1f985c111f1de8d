package com.mivorio.dev130378.app232694;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Audio23678 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio23678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio23678.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio23678.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio23678.prepareTrackInfoDialog(owner);
        // showingTrackInfo is set before the dialog is shown.
        owner.showDialog(2);
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata"
                );
    }
}
