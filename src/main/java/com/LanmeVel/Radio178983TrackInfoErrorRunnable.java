package com.LanmeVel;

import android.widget.Toast;

/**
 * Ends a failed lookup on Radio178983 by removing the loading dialog (id 3) and showing a long
 * toast that the track info could not be got.
 */
final class Radio178983TrackInfoErrorRunnable implements Runnable {
    
    Radio178983TrackInfoErrorRunnable(Radio178983 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio178983 radio;
}
