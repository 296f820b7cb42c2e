/*
 * Runnable that removes dialog 3 from Radio178977 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178977TrackInfoErrorRunnable implements Runnable {
    final Radio178977 this$0;

    Radio178977TrackInfoErrorRunnable(Radio178977 radio178977) {
        this.this$0 = radio178977;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
