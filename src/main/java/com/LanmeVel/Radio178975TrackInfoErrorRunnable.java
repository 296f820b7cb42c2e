/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178975TrackInfoErrorRunnable implements Runnable
{
	final Radio178975 owner;

	Radio178975TrackInfoErrorRunnable(Radio178975 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
