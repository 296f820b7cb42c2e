package com.LanmeVel;

final class Radio178962$15
	implements TrackInfoFetcher.Listener
{

	final Radio178962 radio;
	final AudioItem item;

	Radio178962$15( Radio178962 _pRadio, AudioItem audioitem ) {
		radio = _pRadio;
		item = audioitem;		
	}

	@Override
	public final void onTrackInfo( TrackInfoPage TrackInfoHTML ) {
		radio.showTrackInfo( item, TrackInfoHTML );
	}

	@Override
	public final void onError( String s, int errcode ) {
		// Only error codes -3 and -1 keep the returned text. Any other code is dropped without a
		// trace.
		if( errcode == -3 || errcode == -1 ) {
			radio.lastBadHtml = s;
		}
	}
}
