/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Shoutcastradio_1609790398_e1031a8427_TrackInfoErrorTask implements Runnable {
    final Shoutcastradio_1609790398_e1031a8427 outer;

    Shoutcastradio_1609790398_e1031a8427_TrackInfoErrorTask(
            Shoutcastradio_1609790398_e1031a8427 shoutcastradio_1609790398_e1031a8427) {
        outer = shoutcastradio_1609790398_e1031a8427;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // The outer activity serves as the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
