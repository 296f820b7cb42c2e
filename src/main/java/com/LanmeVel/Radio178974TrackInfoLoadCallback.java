package com.LanmeVel;

final class Radio178974TrackInfoLoadCallback implements  TrackInfoTask.Listener {

    final Radio178974 owner;

    final AudioItem item;

    Radio178974TrackInfoLoadCallback(Radio178974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        owner.removeDialog(3);
        owner.trackInfoLoadTask = null;
        owner.trackInfoTitle = title.length() > 0 ? title : item.title;
        // A null artist blanks artist, album and year, so values from a previously shown track never
        // remain.
        if (artist != null) {
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Fields are set before the scroll reset and showDialog(2), with dialog 3 removed first.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

}
