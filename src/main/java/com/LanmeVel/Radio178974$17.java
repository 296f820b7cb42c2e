package com.LanmeVel;

final class Radio178974$17 implements Runnable {
    final Radio178974 owner;

    final AudioItem item;

    Radio178974$17(Radio178974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only title and description come from the item, and every
        // other field is blanked.
        owner.removeDialog(3);
        Radio178974.access$5200(owner);
        // Here access$5400 runs before the fields are set, unlike the loaded path.
        Radio178974.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio178974.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
