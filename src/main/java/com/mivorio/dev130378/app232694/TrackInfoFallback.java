/*
 * A runnable that removes dialog 3, resets and prepares the owner's track info, fills it from the
 * item alone, shows dialog 2 and logs the event.
 */
package com.mivorio.dev130378.app232694;

final class TrackInfoFallback implements Runnable {

    final Audio23678 owner;
    final AudioItem item;

    TrackInfoFallback(Audio23678 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio23678.resetTrackInfo(owner);
        Audio23678.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        // Artist, album, year and the shoutcast field are blanked, since only the item's title and
        // description are used here.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio23678.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)"
                );
    }
}
