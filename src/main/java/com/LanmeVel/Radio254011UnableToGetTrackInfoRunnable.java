/*
 * Closes the track details progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio254011UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio254011 radio;

    Radio254011UnableToGetTrackInfoRunnable(Radio254011 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // 3: track details progress dialog
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
