package com.LanmeVel;

final class TrackInfoLoadCallback implements LoadCallback {
		final Radio178966 owner;
		final AudioItem item;

		TrackInfoLoadCallback(
				final Radio178966 owner,
				final AudioItem item
			) {
			this.owner = owner;
			this.item	= item;
		}

		@Override
		public final void onLoaded(final TrackInfo info) {
			// Dialog 3 is dismissed and state reset first. A null info leaves artist, album and
			// year empty instead of carrying over earlier values.
			owner.removeDialog(3);

			owner.clearTrackInfoState();

			owner.trackInfoTitle = item.title;
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}
