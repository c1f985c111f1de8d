/*
 * A runnable that removes dialog 3 from the owner and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev130378.app232694;

import android.widget.Toast;

final class TrackInfoError implements Runnable {

    final Audio23678 owner;

    TrackInfoError(Audio23678 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
