/*
 * Runs after a failed track-info request: it removes an activity dialog, then shows a long toast
 * saying track info is unavailable.
 */
package com.LanmeVel;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Radio178971 activity;
	
	UnableToGetInfoRunnable(Radio178971 Radio178971) {
		this.activity = Radio178971;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
