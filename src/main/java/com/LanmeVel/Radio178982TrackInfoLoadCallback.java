package com.LanmeVel;

final class Radio178982TrackInfoLoadCallback implements TrackInfoTask.Listener {

	private final Radio178982 outer;


	/**
	 * Track whose info is shown.
	 */
	private final AudioItem item;

	Radio178982TrackInfoLoadCallback(final Radio178982 _outer, final AudioItem _item) { outer = _outer; item = _item; }


	@Override
	public final void onTrackInfo(final String title, final String artist, final String album, final String year) {
		// The loading dialog is closed before the info dialog is shown.
		outer.removeDialog(3); // track info loading dialog
		outer.trackInfoTitle = title.length() > 0 ? title : item.title;
		// With no info, the dialog still shows the item's title and description, with artist,
		// album and year left blank.
		if (artist != null) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}

}
