/*
 * Ends a failed track info request: it closes dialog 3 and shows a long toast, changing no track
 * info fields.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178985TrackInfoErrorRunnable implements Runnable {

	Radio178985TrackInfoErrorRunnable(Radio178985 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio178985 owner;
}
