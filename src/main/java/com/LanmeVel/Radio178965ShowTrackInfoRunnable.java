/*
 * Runnable that fills Radio178965's track info fields from the AudioItem alone, with artist,
 * album, year and shoutcast left blank, then replaces dialog 3 with dialog 2.
 */
package com.LanmeVel;

/**
 * Shows info from server
 */
final class Radio178965ShowTrackInfoRunnable implements Runnable {
    final Radio178965 outer;
    final AudioItem item;

    Radio178965ShowTrackInfoRunnable(Radio178965 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Set before showDialog(2), so the flag is already true when dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
