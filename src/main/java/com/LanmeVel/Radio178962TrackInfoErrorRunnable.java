/*
 * Ends a failed track info lookup by removing dialog 3 and showing the long "unable to get track
 * info" toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178962TrackInfoErrorRunnable
	implements Runnable
{

	final Radio178962 radio;

	Radio178962TrackInfoErrorRunnable( Radio178962 _pRadio ) {
		radio = _pRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
