package com.LanmeVel;

/**
 * Fills the track info from the loaded data and shows the info dialog.
 */
final class TrackInfoLoadListener implements LoadCallback
{
	final Radio178970 owner;
	final AudioItem item;

	TrackInfoLoadListener(Radio178970 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is the wait dialog, dialog 2 shows the track info.
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;

		// Without track data, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
