/*
 * Ends a failed track info lookup: closes dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.LanmeVel;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
    final Radio178964 radio;

    TrackInfoMissingRunnable(Radio178964 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
