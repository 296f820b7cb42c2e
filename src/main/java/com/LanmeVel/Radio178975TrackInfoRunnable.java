package com.LanmeVel;

final class Radio178975TrackInfoRunnable implements Runnable
{
	final Radio178975 owner;

	final AudioItem item;

	Radio178975TrackInfoRunnable(Radio178975 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows only the item's own title and description and leaves the remote fields empty. Here the
	 * pending item is cleared before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
