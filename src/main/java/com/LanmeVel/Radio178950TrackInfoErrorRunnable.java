/*
 * Ends a failed track info lookup on the owner activity by removing dialog 3 and showing the long
 * "unable to get track info" toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178950TrackInfoErrorRunnable
    implements Runnable
{
    private final Radio178950 owner;

    Radio178950TrackInfoErrorRunnable(final Radio178950 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
