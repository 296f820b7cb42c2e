package com.LanmeVel;

final class Radio178976$16 implements LoadCallback {
			final Radio178976 activity;
			final AudioItem item;

			Radio178976$16(Radio178976 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onLoaded(TrackInfo track) {
				activity.removeDialog(3);
				activity.removeCurrentlyDisplayedProgressDialog();
				activity.trackInfoTitle = item.title;
				// Without track data, the fields are blanked so the dialog does not show values
				// left over from an earlier item.
				if (track != null) {
					activity.trackInfoArtist = track.artist;
					activity.trackInfoAlbum = track.album;
					activity.trackInfoYear = track.year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;

				activity.retrievingTrackInfo();
				activity.showingTrackInfo = true;
				activity.hideLoadingIndicator();
				// Every field is set before showDialog(2), because the dialog reads them from the
				// activity.
				activity.showDialog(2);
			}
		}
