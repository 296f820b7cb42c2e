/*
 * Shows track info for one item without tag data. It resets owner state and fills only the title
 * and description before dialog 2 opens.
 */
package com.LanmeVel;

final class Radio178966ShowTrackInfoRunnable implements Runnable {
		final Radio178966 owner;
		final AudioItem item;

		Radio178966ShowTrackInfoRunnable(
				final Radio178966 owner,
				final AudioItem item
			) {
			this.owner = owner;
			this.item	= item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoState();
			// Artist, album and year are always empty here.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			// Shoutcast text is blanked too, so no value from an earlier item shows.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
