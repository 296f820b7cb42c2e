package com.LanmeVel;

final class Radio178984$17 implements Runnable {
    final Radio178984 owner;
    final AudioItem item;

    Radio178984$17(final Radio178984 oParam, final AudioItem item) {
        owner = oParam;
        this.item = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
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
