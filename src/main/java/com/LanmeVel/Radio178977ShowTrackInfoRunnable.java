/*
 * Runnable that closes Radio178977's lookup by nulling trackInfoTask and pendingTrackInfoItem. It
 * fills the track fields from the item, with every tag field blank and trackInfoScrollY at zero,
 * and shows dialog 2.
 */
package com.LanmeVel;

final class Radio178977ShowTrackInfoRunnable implements Runnable {
    final Radio178977 this$0;
    final AudioItem val$item;

    Radio178977ShowTrackInfoRunnable(Radio178977 radio178977, AudioItem audioitem) {
        this.this$0 = radio178977;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 goes away before any state changes and before dialog 2 appears.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
