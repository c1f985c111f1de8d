/*
 * Handles metadata returned for a track-info request: it closes dialog 3, copies the item's title
 * and description and the metadata's artist, album and genre onto the radio, marks the info ready,
 * opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio32424$16
        implements MetadataCallback
{

    final Radio32424 radio;
    final AudioItem item;

    Radio32424$16(Radio32424 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.releaseTrackInfoLoader();
        radio.trackTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and genre blanked so values
        // from the previous track are not kept.
        if (trackmetadata != null)
        {
            radio.trackArtist = trackmetadata.artist;
            radio.trackAlbum = trackmetadata.album;
            radio.trackGenre = trackmetadata.genre;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
