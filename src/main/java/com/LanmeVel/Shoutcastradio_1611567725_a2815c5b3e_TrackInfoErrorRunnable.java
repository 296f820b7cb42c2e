/*
 * Handles a failed track info lookup: removes the activity's dialog 3, then shows the
 * unable_to_get_track_info message as a long toast, with the activity as its Context.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Shoutcastradio_1611567725_a2815c5b3e_TrackInfoErrorRunnable implements Runnable
{
    final Shoutcastradio_1611567725_a2815c5b3e activity;

    Shoutcastradio_1611567725_a2815c5b3e_TrackInfoErrorRunnable(Shoutcastradio_1611567725_a2815c5b3e activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
