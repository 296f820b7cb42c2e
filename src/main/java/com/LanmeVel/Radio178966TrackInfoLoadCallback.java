/*
 * Receives loaded tag data for one captured item and writes it into the owner's track info fields
 * before showing dialog 2.
 */
package com.LanmeVel;

final class Radio178966TrackInfoLoadCallback implements TrackInfoTask.Listener {
		final Radio178966 owner;
		final AudioItem item;

		Radio178966TrackInfoLoadCallback(
				final Radio178966 owner,
				final AudioItem item
			) {
			this.owner = owner;
			this.item	= item;
		}

		@Override
		public final void onTrackInfo(final String title, final String artist,
				final String album, final String year) {
			// Dialog 3 is dismissed and state reset first.
			owner.removeDialog(3);

			owner.clearTrackInfoState();

			// An empty tag title falls back to the item's own title. title must be non-null,
			// because length() is called on it.
			owner.trackInfoTitle = title.length() > 0 ? title : item.title;
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
