package com.LanmeVel;

import android.widget.Toast;

/**
 * Closes Radio178981's loading dialog (id 3) and shows a long toast saying the track info could
 * not be got.
 */
final class Radio178981TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	Radio178981TrackInfoErrorRunnable(Radio178981 radio)
	{
		this.radio = radio;
	}
	
	final Radio178981 radio;
}
