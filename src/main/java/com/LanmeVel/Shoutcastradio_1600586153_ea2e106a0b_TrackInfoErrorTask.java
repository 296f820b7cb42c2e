/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Shoutcastradio_1600586153_ea2e106a0b_TrackInfoErrorTask implements Runnable {
    final Shoutcastradio_1600586153_ea2e106a0b outer;

    Shoutcastradio_1600586153_ea2e106a0b_TrackInfoErrorTask(
            Shoutcastradio_1600586153_ea2e106a0b shoutcastradio_1600586153_ea2e106a0b) {
        outer = shoutcastradio_1600586153_ea2e106a0b;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // The outer activity serves as the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
