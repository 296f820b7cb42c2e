/*
 * Opens the track info dialog from the item alone. It closes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, and resets the scroll
 * position.
 */
package com.LanmeVel;

final class Radio178985ShowTrackInfoRunnable implements Runnable {

	Radio178985ShowTrackInfoRunnable(Radio178985 radio, AudioItem item) {
		owner = radio;
		trackItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = trackItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio178985 owner;
	final AudioItem trackItem;
}
