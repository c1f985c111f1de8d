/*
 * Closes dialog 3 on the owning Radio180383 and shows a toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class Radio180383$18 implements Runnable {
   final Radio180383 this$0;

   Radio180383$18(Radio180383 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
