/*
 * Runnable that closes dialog 3 on Radio178969 and reports the failed lookup with a long
 * unable_to_get_track_info toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178969TrackInfoErrorRunnable implements Runnable {
        final Radio178969 radio;

        Radio178969TrackInfoErrorRunnable(final Radio178969 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
                radio.removeDialog(3);
                Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
