/*
 * Shows track info for an item without metadata. It closes dialog 3, then clears and refreshes the
 * owner's track-info state before filling in only the title and description and blanking the other
 * fields. Finally it applies them, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app232694;

final class Radio180383$17 implements Runnable {
   final AudioItem item;
   final Radio180383 this$0;

   Radio180383$17(Radio180383 radio, AudioItem audioItem) {
      this.this$0 = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio180383.clearTrackInfoState(this.this$0);
      Radio180383.refreshTrackInfoDialog(this.this$0);
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      Radio180383.applyTrackInfoFields(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
