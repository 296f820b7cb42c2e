/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be obtained;
 * TrackInfoResultCallback runs it directly from onError.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178961TrackInfoErrorRunnable implements Runnable
{
    final Radio178961 radio;

    Radio178961TrackInfoErrorRunnable(final Radio178961 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void run()
    {
		// close the loading dialog
		radio.removeDialog(3);
		Toast.makeText(radio,
		 R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		 .show();
    }
}
