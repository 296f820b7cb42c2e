/*
 * Runnable that ends Radio178976's lookup by nulling trackInfoTask and trackInfoItem. It then
 * shows dialog 2 with the item's title and description, blank tags and trackInfoScrollY at zero.
 */
package com.LanmeVel;

final class Radio178976ShowTrackInfoRunnable implements Runnable {
			final Radio178976 activity;
			final AudioItem item;

			Radio178976ShowTrackInfoRunnable(Radio178976 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void run() {
				activity.removeDialog(3);
				activity.trackInfoTask = null;

				activity.trackInfoItem = null;

				// The tag fields are blanked, so a previous track's values are not shown.
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;

				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
