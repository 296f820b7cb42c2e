package com.LanmeVel;

final class Radio178979$16 implements LoadCallback {
	final Radio178979 owner;
	final AudioItem item;

	Radio178979$16(Radio178979 self, AudioItem item) {
		owner = self;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from the previous track do not show.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is set before the views refresh and before dialog 2 opens, so the dialog
		// shows this item.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
