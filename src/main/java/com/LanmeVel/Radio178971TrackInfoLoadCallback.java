/*
 * Writes loaded tag data for the captured item into the activity's track info fields. Dialog 2
 * opens once dialog 3 is removed and cancelProgressTask has run.
 */
package com.LanmeVel;

/*
 * Fills in and shows the track info dialog once the track info has been loaded.
 */
final class Radio178971TrackInfoLoadCallback implements TrackInfoTask.Listener {
	
	final Radio178971 activity;
	final AudioItem audioItem;
	
	Radio178971TrackInfoLoadCallback(Radio178971 Radio178971, AudioItem audioItem) {
		this.activity = Radio178971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		activity.removeDialog(3);
		activity.cancelProgressTask();
		// A null or an empty title both fall back to audioItem.title. Artist, album and year are
		// copied even when null.
		activity.trackInfoTitle = (title != null && title.length() > 0) ? title : this.audioItem.title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
