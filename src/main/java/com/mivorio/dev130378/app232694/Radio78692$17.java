/*
 * Fallback used when no metadata is available: it fills the trackInfo fields from the item's title
 * and description alone, blanks the rest, shows dialog 2 and logs an analytics event labelled as
 * an AssetFileDescriptor error.
 */
package com.mivorio.dev130378.app232694;

final class Radio78692$17
    implements Runnable
{

    final Radio78692 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio78692.access$5200(radio);
        Radio78692.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio78692.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio78692$17(Radio78692 radio78692, AudioItem audioitem)
    {
        radio = radio78692;
        item = audioitem;
    }
}
