package com.LanmeVel;

final class Radio178962TrackInfoLoadCallback
	implements TrackInfoTask.Listener
{

	final Radio178962 radio;
	final AudioItem item;

	Radio178962TrackInfoLoadCallback( Radio178962 _pRadio, AudioItem audioitem ) {
		radio = _pRadio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( String title, String artist, String album, String year ) {
		// Closes dialog 3 before dialog 2 is shown. Missing tags come as "", so values from an
		// earlier track never show.
		radio.removeDialog( 3 );
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = title.length() > 0 ? title : item.title;
		radio.trackInfoArtist = artist;
		radio.trackInfoAlbum = album;
		radio.trackInfoYear = year;
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog( 2 );
	}
}
