/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched, on
 * the calling thread.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178966UnableToGetTrackInfoRunnable implements Runnable {
		final Radio178966 owner;

		Radio178966UnableToGetTrackInfoRunnable(
				final Radio178966 owner
			) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
