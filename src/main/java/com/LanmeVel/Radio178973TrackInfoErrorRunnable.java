/*
 * Runnable that removes dialog 3 from Radio178973 and shows the unable_to_get_track_info string in
 * a long toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178973TrackInfoErrorRunnable implements Runnable {
    final Radio178973 radio;

    Radio178973TrackInfoErrorRunnable(Radio178973 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
