/*
 * Callback for a metadata fetch on one audio item: on success it passes the listener stats to
 * showTrackInfo; error codes -3 and -1 store the returned HTML in lastBadTrackInfoHtml.
 */
package com.mivorio.dev130378.app232694;

final class Radio180383$15 implements MetadataFetchTask.DownloadCallback {
   final AudioItem item;
   final Radio180383 this$0;

   Radio180383$15(Radio180383 radio, AudioItem audioItem) {
      this.this$0 = radio;
      this.item = audioItem;
   }

   @Override
   public final void onComplete(ListenerStats stats) {
      this.this$0.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadTrackInfoHtml = html;
      }

   }
}
