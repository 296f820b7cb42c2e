package com.LanmeVel;

import android.widget.Toast;

final class Radio178984$18 implements Runnable {
    final Radio178984 owner;

    Radio178984$18(final Radio178984 oParam) {
        owner = oParam;
    }

    @Override
    public final void run() {
        // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
