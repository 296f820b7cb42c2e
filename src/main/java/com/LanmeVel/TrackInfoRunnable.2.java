package com.LanmeVel;

final class TrackInfoRunnable implements Runnable
{
	final Radio178975 owner;

	final AudioItem item;

	TrackInfoRunnable(Radio178975 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows only the item's own title and description and leaves the remote fields empty. Here the
	 * dialog is refreshed before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
