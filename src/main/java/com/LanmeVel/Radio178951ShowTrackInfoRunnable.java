/*
 * Ends a track info lookup that has no tags to read. It closes progress dialog 3, drops the
 * pending task and item, fills the fields from the item alone with artist, album, year and
 * listener text blank, then opens dialog 2 at the top.
 */
package com.LanmeVel;

final class Radio178951ShowTrackInfoRunnable implements Runnable {
    private final Radio178951 radio;
    private final AudioItem item;

    Radio178951ShowTrackInfoRunnable(Radio178951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
