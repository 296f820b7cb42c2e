package com.LanmeVel;

final class Radio178962TrackInfoResultCallback
	implements RemoteInfoTask.ResultCallback
{

	final Radio178962 radio;
	final AudioItem item;

	Radio178962TrackInfoResultCallback( Radio178962 _pRadio, AudioItem audioitem ) {
		radio = _pRadio;
		item = audioitem;		
	}

	@Override
	public final void onResult( ListenerStats TrackInfoHTML ) {
		radio.showTrackInfo( item, TrackInfoHTML );
	}

	@Override
	public final void onError( String s, int errcode ) {
		// Only error codes -3 and -1 keep the returned text, so that page is not asked again. The
		// progress dialog closes with the "unable to get track info" toast.
		if( errcode == -3 || errcode == -1 ) {
			radio.lastBadHtml = s;
		}
		radio.infoTask = null;
		radio.pendingItem = null;
		new Radio178962TrackInfoErrorRunnable( radio ).run();
	}
}
