/*
 * Applies a finished track lookup for one item. It closes dialog 3, clears the task and the
 * pending item, copies the lookup's values into the fields, and opens dialog 2.
 */
package com.LanmeVel;

final class Radio178985TrackInfoLoadCallback implements TrackInfoTask.Listener {

	Radio178985TrackInfoLoadCallback(Radio178985 radio, AudioItem item) {
		owner = radio;
		trackItem = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		// An empty lookup title falls back to the item's title.
		owner.trackInfoTitle = title.length() > 0 ? title : trackItem.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio178985 owner;
	final AudioItem trackItem;
}
