/*
 * Handles loaded media metadata for one audio item. It closes dialog 3, clears the owner's
 * track-info state, and takes the title and description from the item and the artist, album and
 * year from the metadata, using blanks when the metadata is null. It then applies the fields,
 * refreshes, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio180383$16 implements MetadataCallback {
   final AudioItem item;
   final Radio180383 this$0;

   Radio180383$16(Radio180383 radio, AudioItem audioItem) {
      this.this$0 = radio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      Radio180383.clearTrackInfoState(this.this$0);
      this.this$0.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      Radio180383.applyTrackInfoFields(this.this$0);
      this.this$0.showingTrackInfo = true;
      Radio180383.refreshTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
