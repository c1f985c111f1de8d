/*
 * Shows track info from the item alone, with the same steps as the metadata callback but with
 * artist, album, genre and comment blanked and an analytics label for the error path.
 */
package com.mivorio.dev130378.app232694;

final class Radio32424$17
        implements Runnable
{

    final Radio32424 radio;
    final AudioItem item;

    Radio32424$17(Radio32424 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.releaseTrackInfoLoader();
        // Here the dialog is reset before the fields are filled, the reverse of the metadata
        // callback's order.
        radio.resetTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
