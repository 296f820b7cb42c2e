package com.LanmeVel;

final class TrackInfoLoadCallback implements LoadCallback {

	private final Radio178982 outer;


	/**
	 * Track whose info is shown.
	 */
	private final AudioItem item;

	TrackInfoLoadCallback(final Radio178982 _outer, final AudioItem _item) { outer = _outer; item = _item; }


	@Override
	public final void onLoaded(final TrackInfo info) {
		// The loading dialog and its wake lock are released before the info dialog acquires a wake
		// lock again.
		outer.removeDialog(3); // track info loading dialog
		outer.releaseDialogWakeLock();
		outer.trackInfoTitle = item.title;
		// With no info, the dialog still shows the item's title and description, with artist,
		// album and year left blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setTrackInfoImage();
		outer.showingTrackInfo = true;
		outer.acquireDialogWakeLock();
		outer.showDialog(2); // track info dialog
	}

}
