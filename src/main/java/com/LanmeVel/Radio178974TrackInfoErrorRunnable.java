/*
 * Removes dialog 3 and reports that track info could not be fetched, in a toast shown with the
 * owner as Context.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178974TrackInfoErrorRunnable implements Runnable {
    final Radio178974 owner;

    Radio178974TrackInfoErrorRunnable(Radio178974 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner,
            com.LanmeVel.R.string.unable_to_get_track_info, 1).show();
    }
}
