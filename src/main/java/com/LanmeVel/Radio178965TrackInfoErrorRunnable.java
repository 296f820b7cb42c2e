/*
 * Runnable that removes dialog 3 from Radio178965 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178965TrackInfoErrorRunnable implements Runnable {
    final Radio178965 outer;

    Radio178965TrackInfoErrorRunnable(Radio178965 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
