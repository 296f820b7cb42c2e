/*
 * Listener that copies the loaded tags for one AudioItem into Radio178976. It clears trackInfoTask
 * at the start and trackInfoItem at the end, and shows dialog 2 after removing dialog 3.
 */
package com.LanmeVel;

final class Radio178976TrackInfoLoadCallback implements TrackInfoTask.Listener {
			final Radio178976 activity;
			final AudioItem item;

			Radio178976TrackInfoLoadCallback(Radio178976 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(String title, String artist, String album, String year) {
				activity.removeDialog(3);
				activity.trackInfoTask = null;
				// A null or empty title falls back to item.title.
				activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
				// A null artist blanks all three tag fields instead of leaving earlier values in
				// place.
				if (artist != null) {
					activity.trackInfoArtist = artist;
					activity.trackInfoAlbum = album;
					activity.trackInfoYear = year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;

				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.trackInfoItem = null;
				activity.showDialog(2);
			}
		}
