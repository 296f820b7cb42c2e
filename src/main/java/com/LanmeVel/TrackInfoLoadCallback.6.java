package com.LanmeVel;

final class TrackInfoLoadCallback implements LoadCallback
{
	final Radio178975 owner;

	final AudioItem item;

	TrackInfoLoadCallback(Radio178975 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null result blanks artist, album and year instead of keeping values from an earlier track.
	 */
	@Override
	public final void onLoaded(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are filled before the dialog is refreshed and shown, so it displays this
		// track.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}
