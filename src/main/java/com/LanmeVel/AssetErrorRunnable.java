/*
 * Runnable that removes dialog 3 and shows dialog 2 on the owner, filling its track info from the
 * item's title and description, clearing the other fields and the scroll.
 */
package com.LanmeVel;

final class AssetErrorRunnable implements Runnable {
    final Radio178984 owner;
    final AudioItem item;

    AssetErrorRunnable(final Radio178984 oParam, final AudioItem item) {
        owner = oParam;
        this.item = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.trackInfoScrollY = 0;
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
