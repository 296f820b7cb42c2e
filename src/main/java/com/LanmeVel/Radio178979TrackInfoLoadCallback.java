/*
 * Listens for the tags a track-info lookup read for one AudioItem and shows them on Radio178979:
 * onTrackInfo closes dialog 3, clears trackInfoTask, copies the tags into the owner's trackInfo
 * fields and opens dialog 2.
 */
package com.LanmeVel;

final class Radio178979TrackInfoLoadCallback implements TrackInfoTask.Listener {
	final Radio178979 owner;
	final AudioItem item;

	Radio178979TrackInfoLoadCallback(Radio178979 self, AudioItem item) {
		owner = self;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// A null or empty title falls back to the item's own title, so "" gives item.title.
		owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
		// A null artist blanks album and year as well, whatever values were passed for them.
		if (artist != null) {
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
