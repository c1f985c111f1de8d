/*
 * On metadata arrival it removes dialog 3, fills the radio's trackInfo fields from the item and
 * the metadata, marks track info as shown, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio78692$16
    implements MetadataCallback
{

    final Radio78692 radio;
    final AudioItem item;

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        Radio78692.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from a previous track are not
        // shown.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78692.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio78692.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio78692$16(Radio78692 radio78692, AudioItem audioitem)
    {
        radio = radio78692;
        item = audioitem;
    }
}
