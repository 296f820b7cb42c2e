/*
 * Takes the tags a TrackInfoTask read for one AudioItem and shows them on Radio178980. It closes
 * dialog 3, clears metadataTask and later pendingItem, copies the tags into the trackInfo fields
 * and opens dialog 2.
 */
package com.LanmeVel;

import android.view.View;

final class Radio178980TrackInfoLoadCallback implements TrackInfoTask.Listener {
	final Radio178980 this$0;
	final AudioItem val$a;

	Radio178980TrackInfoLoadCallback(Radio178980 activity, final AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
    	this$0.removeDialog(3);

    	this$0.metadataTask = null;
		// A null title would throw here; an empty one falls back to the item's title.
		this$0.trackInfoTitle = title.length() > 0 ? title : val$a.title;
	    // A null artist blanks album and year too, even if they were given.
	    if (artist != null) {
	 		this$0.trackInfoArtist = artist;
	 		this$0.trackInfoAlbum = album;
	 		this$0.trackInfoYear = year;
	    } else {
	 		this$0.trackInfoArtist = "";
	 		this$0.trackInfoAlbum = "";
	 		this$0.trackInfoYear = "";
	    }
		// Always cleared here; the description comes from the item, not the lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

	    this$0.trackInfoScrollY = 0;
		// Set after the scroll position is reset.
		this$0.showingTrackInfo = true;
	    this$0.pendingItem = null;

	    this$0.showDialog(2);
	}
}
