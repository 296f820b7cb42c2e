package com.LanmeVel;

/**
 * Shows the info dialog using only the item's title and description; artist, album and year stay
 * blank.
 */
final class Radio178982ShowTrackInfoRunnable implements Runnable {
		
	private final Radio178982 outer;

	/**
	 * Track whose info is shown.
	 */
	private final AudioItem item;

	Radio178982ShowTrackInfoRunnable(final Radio178982 _outer, final AudioItem _item) { outer = _outer; item = _item; }

	@Override
	public final void run() {
		// Closes the loading dialog.
		outer.removeDialog(3); // track info loading dialog
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}

}
