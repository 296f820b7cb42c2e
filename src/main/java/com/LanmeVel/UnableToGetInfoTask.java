/*
 * Closes the owner's wait dialog and then shows a long toast with the string saying track info
 * could not be fetched.
 */
package com.LanmeVel;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
	final Radio178970 owner;

	UnableToGetInfoTask(Radio178970 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the wait dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
