/*
 * Listener that takes the loaded tags for one AudioItem, stores them in Radio178965's track info
 * fields, and then shows dialog 2 in place of dialog 3.
 */
package com.LanmeVel;

/**
 * LoadCallback methods: shows the loaded track info
 */
final class Radio178965TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Radio178965 outer;
    final AudioItem item;

    Radio178965TrackInfoLoadCallback(Radio178965 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        outer.removeDialog(3);
        // An empty title falls back to item.title. The title must be non-null, because length() is
        // called on it.
        outer.trackInfoTitle = title.length() > 0 ? title : item.title;
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
