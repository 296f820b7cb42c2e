package com.LanmeVel;

final class Radio178974$16 implements  LoadCallback {

    final Radio178974 owner;

    final AudioItem item;

    Radio178974$16(Radio178974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        owner.removeDialog(3);
        Radio178974.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from a previously shown track never
        // remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Fields are set before access$5000 and showDialog(2), with dialog 3 removed first.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio178974.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio178974.access$5400(owner);
        owner.showDialog(2);
    }

}
