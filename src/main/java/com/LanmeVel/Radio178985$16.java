package com.LanmeVel;

final class Radio178985$16 implements LoadCallback {

	Radio178985$16(Radio178985 radio, AudioItem item) {
		owner = radio;
		trackItem = item;
	}

	@Override
	public final void onLoaded(TrackInfo back) {
		owner.removeDialog(3);
		Radio178985.clearTrackInfo(owner);
		owner.trackInfoTitle = trackItem.title;
		if(back != null) {
			owner.trackInfoArtist = back.artist;
			owner.trackInfoAlbum = back.album;
			owner.trackInfoYear = back.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		Radio178985.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio178985.updateTrackInfoView(owner);
		owner.showDialog(2);
	}

	final Radio178985 owner;
	final AudioItem trackItem;
}
