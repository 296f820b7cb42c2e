/*
 * Runnable that ends Radio178979's lookup by nulling trackInfoTask and trackInfoItem. It then
 * shows dialog 2 built from the item's title and description, with blank tags and trackInfoScrollY
 * reset.
 */
package com.LanmeVel;

final class Radio178979ShowTrackInfoRunnable implements Runnable {
	final Radio178979 owner;
	final AudioItem item;

	Radio178979ShowTrackInfoRunnable(Radio178979 self, AudioItem item) {
		owner = self;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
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
