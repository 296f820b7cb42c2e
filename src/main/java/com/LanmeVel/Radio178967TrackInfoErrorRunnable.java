/*
 * Removes dialog 3 from the outer activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178967TrackInfoErrorRunnable implements Runnable
{
    public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

	final Radio178967 outer;
	
	Radio178967TrackInfoErrorRunnable(final Radio178967 a0)
	{
		super();
		outer = a0;
		return;
	}
}
