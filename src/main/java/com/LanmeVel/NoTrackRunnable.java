/*
 * A task that closes the owner's dialog 3, then shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio178984 owner;

    NoTrackRunnable(final Radio178984 oParam) {
        owner = oParam;
    }

    @Override
    public final void run() {
        // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        // The owner activity is the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
