/*
 * Shows Radio178980's info dialog for one AudioItem when no tags were read. It closes dialog 3,
 * clears metadataTask and pendingItem, takes the title and description from the item, blanks the
 * tag and shoutcast fields and opens dialog 2.
 */
package com.LanmeVel;

import android.view.View;

final class Radio178980ShowTrackInfoRunnable implements Runnable {
	final Radio178980 this$0;
	final AudioItem val$a;

	Radio178980ShowTrackInfoRunnable(Radio178980 activity, final AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
    	this$0.removeDialog(3);
    	this$0.metadataTask = null;
    	this$0.pendingItem = null;

		this$0.trackInfoTitle = val$a.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
