/*
 * Handles a failed track info lookup. The matching result callback's onError calls run() directly
 * after clearing the pending task and item. It removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Shoutcastradio_1632232202_d9f2b035ac_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1632232202_d9f2b035ac activity;

    Shoutcastradio_1632232202_d9f2b035ac_TrackInfoErrorRunnable(Shoutcastradio_1632232202_d9f2b035ac activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
