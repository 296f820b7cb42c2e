/*
 * Shows an item's info when no tags were read: it removes dialog 3, ends the lookup by clearing
 * its task and item, fills title and description from the item with the other fields blank, then
 * shows dialog 2.
 */
package com.LanmeVel;

final class Radio178962ShowTrackInfoRunnable
	implements Runnable
{

	final Radio178962 radio;
	final AudioItem item;

	Radio178962ShowTrackInfoRunnable( Radio178962 _pRadio, AudioItem audioitem ) {
		radio = _pRadio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog( 3 );
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
