/*
 * Runnable that ends Radio178974's lookup by clearing trackInfoLoadTask and pendingItem. It fills
 * the track fields from the item alone, zeroes trackInfoScrollY and shows dialog 2 after removing
 * dialog 3.
 */
package com.LanmeVel;

final class Radio178974ShowTrackInfoRunnable implements Runnable {
    final Radio178974 owner;

    final AudioItem item;

    Radio178974ShowTrackInfoRunnable(Radio178974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoLoadTask = null;
        // Here the pending item is cleared before the fields are set, unlike the loaded path.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // Only the title and description come from the item; the four tag fields stay empty.
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
