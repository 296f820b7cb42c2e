/*
 * Ends a failed track info lookup by closing progress dialog 3 and showing a long failure toast;
 * dialog 2 is not opened.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178951TrackInfoErrorRunnable implements Runnable {
    private final Radio178951 radio;

    Radio178951TrackInfoErrorRunnable(Radio178951 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
