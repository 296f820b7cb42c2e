package com.LanmeVel;

/**
 * Opens Radio178981's info dialog for one AudioItem without looked-up tags. It closes dialog 3,
 * clears trackInfoTask and pendingInfoItem, shows the item's title and description with the tag
 * and shoutcast fields blank, and opens dialog 2.
 */
final class Radio178981ShowTrackInfoRunnable implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	Radio178981ShowTrackInfoRunnable(Radio178981 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio178981 radio;
	final AudioItem item;
}
