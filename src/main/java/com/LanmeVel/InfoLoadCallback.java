package com.LanmeVel;

final class InfoLoadCallback implements TrackInfoTask.Listener {
	final Radio178984 owner;
	final AudioItem item;

	InfoLoadCallback(final Radio178984 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final String title, final String artist, final String album, final String year) {
		// Dialog 3 is removed first, then dialog 2 shows the tag title (the item's title when it
		// is empty), the item's description and the tags read (empty when the file has none).
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = title.length() > 0 ? title : item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
