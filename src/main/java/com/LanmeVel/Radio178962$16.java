package com.LanmeVel;

final class Radio178962$16
	implements AlbumInfoListener
{

	final Radio178962 radio;
	final AudioItem item;

	Radio178962$16( Radio178962 _pRadio, AudioItem audioitem ) {
		radio = _pRadio;
		item = audioitem;
	}

	@Override
	public final void onAlbumInfo( AlbumInfo AlbumArtTrackInfo ) {
		// Closes dialog 3 before dialog 2 is shown. Without album info the fields are blanked so
		// values from an earlier track never show.
		radio.removeDialog( 3 );
		radio.maybeUpdateAlbumArt();
		radio.trackInfoTitle = item.title;
		if( AlbumArtTrackInfo != null ) {
			radio.trackInfoArtist = AlbumArtTrackInfo.artist;
			radio.trackInfoAlbum = AlbumArtTrackInfo.album;
			radio.trackInfoYear = AlbumArtTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.disableUnsafeMenus();
		radio.showDialog( 2 );
	}
}
