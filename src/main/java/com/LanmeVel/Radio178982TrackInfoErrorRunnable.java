/*
 * On a failed lookup, removes Radio178982's loading dialog and shows a long toast saying the track
 * info is unavailable.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178982TrackInfoErrorRunnable implements Runnable {

	private final Radio178982 outer;

	Radio178982TrackInfoErrorRunnable(final Radio178982 _outer) { outer = _outer; }

	@Override
	public final void run() {
		outer.removeDialog(3); // track info loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
