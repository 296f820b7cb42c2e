package com.LanmeVel;

/*
 * Fills in and shows the track info dialog once the track info has been loaded.
 */
final class TrackInfoLoadCallback implements LoadCallback {
	
	final Radio178971 activity;
	final AudioItem audioItem;
	
	TrackInfoLoadCallback(Radio178971 Radio178971, AudioItem audioItem) {
		this.activity = Radio178971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelProgressTask();
		activity.trackInfoTitle = this.audioItem.title;
		// A null result still shows the dialog. Artist, album and year are blanked so values from
		// an earlier track do not remain.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareForFocus();
		activity.showDialog(2);
	}
}
