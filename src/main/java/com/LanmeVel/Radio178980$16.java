package com.LanmeVel;

import android.view.View;

final class Radio178980$16 implements LoadCallback {
	final Radio178980 this$0;
	final AudioItem val$a;

	Radio178980$16(Radio178980 activity, final AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
    	// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    	this$0.removeDialog(3);

    	this$0.track_info_button.setVisibility(View.INVISIBLE);
		this$0.trackInfoTitle = val$a.title;
	    // A null lookup result leaves artist, album and year blank rather than keeping earlier
	    // values.
	    if (trackInfo != null) {
	 		this$0.trackInfoArtist = trackInfo.artist;
	 		this$0.trackInfoAlbum = trackInfo.album;
	 		this$0.trackInfoYear = trackInfo.year;
	    } else {
	 		this$0.trackInfoArtist = "";
	 		this$0.trackInfoAlbum = "";
	 		this$0.trackInfoYear = "";
	    }
		// Always cleared here; title and description come from the item, not the lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

	    this$0.showTrackInfo();
		// Set after showTrackInfo has run.
		this$0.showingTrackInfo = true;
	    this$0.show_track_info_button.setVisibility(View.VISIBLE);

	    this$0.showDialog(2);
	}
}
