/*
 * Ends a failed track info request by closing dialog 3 and showing a long toast; no info dialog
 * opens.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178979TrackInfoErrorRunnable implements Runnable {
	final Radio178979 owner;

	Radio178979TrackInfoErrorRunnable(Radio178979 self) {
		owner = self;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
