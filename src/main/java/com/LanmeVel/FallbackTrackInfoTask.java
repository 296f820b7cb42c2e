/*
 * Fills the owner's track info fields from the item alone, with its title and description and the
 * artist, album, year and Shoutcast fields blank, then closes the wait dialog and shows the info
 * dialog.
 */
package com.LanmeVel;

final class FallbackTrackInfoTask implements Runnable
{
	final Radio178970 owner;
	final AudioItem item;

	FallbackTrackInfoTask(Radio178970 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the wait dialog, dialog 2 shows the track info.
		owner.removeDialog(3);

		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
