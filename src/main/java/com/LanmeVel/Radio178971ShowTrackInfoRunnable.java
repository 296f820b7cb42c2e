/*
 * Fills the activity's track-info fields from the audio item's own title and description, blanks
 * artist, album, year and shoutcast, closes the progress state, flags track info as showing, and
 * opens the info dialog.
 */
package com.LanmeVel;

final class Radio178971ShowTrackInfoRunnable implements Runnable {
	
	final Radio178971 activity;
	final AudioItem audioItem;
	
	Radio178971ShowTrackInfoRunnable(Radio178971 Radio178971, AudioItem audioItem) {
		this.activity = Radio178971;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelProgressTask();
		activity.trackInfoTitle = this.audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.audioItem.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
