package com.LanmeVel;

final class Radio178984$16 implements LoadCallback {
	final Radio178984 owner;
	final AudioItem item;

	Radio178984$16(final Radio178984 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo rti) {
		// Dialog 3 is removed first. A null rti still shows dialog 2, with the item's title and
		// description and empty artist, album and year.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (rti != null) {
			owner.trackInfoArtist = rti.artist;
			owner.trackInfoAlbum = rti.album;
			owner.trackInfoYear = rti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
