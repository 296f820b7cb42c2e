/*
 * Ends a failed track-info lookup on Radio178980 by removing the loading dialog (id 3) and showing
 * a long toast that the info could not be got.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178980TrackInfoErrorRunnable implements Runnable {
	final Radio178980 this$0;

	Radio178980TrackInfoErrorRunnable(Radio178980 activity) {
		this$0 = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
