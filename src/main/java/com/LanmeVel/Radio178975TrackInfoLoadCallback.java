package com.LanmeVel;

final class Radio178975TrackInfoLoadCallback implements TrackInfoTask.Listener
{
	final Radio178975 owner;

	final AudioItem item;

	Radio178975TrackInfoLoadCallback(Radio178975 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null artist blanks artist, album and year instead of keeping values from an earlier track.
	 */
	@Override
	public final void onTrackInfo(String title, String artist, String album, String year)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = title.length() > 0 ? title : item.title;
		if (artist != null)
		{
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are filled before the dialog is shown, so it displays this track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}
}
