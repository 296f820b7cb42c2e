package com.LanmeVel;

/**
 * Fills the track info from the loaded data and shows the info dialog.
 */
final class TrackInfoLoadListener implements TrackInfoTask.Listener
{
	final Radio178970 owner;
	final AudioItem item;

	TrackInfoLoadListener(Radio178970 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year)
	{
		// Dialog 3 is the wait dialog, dialog 2 shows the track info.
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.trackInfoTitle = title.length() > 0 ? title : item.title;

		// The description always comes from the item.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
