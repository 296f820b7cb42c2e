/*
 * Runnable that drops dialog 3 from Radio178976 and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178976TrackInfoErrorRunnable implements Runnable {
			final Radio178976 activity;

			Radio178976TrackInfoErrorRunnable(Radio178976 activity) {
				this.activity = activity;
			}

			@Override
			public final void run() {
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
			}
		}
