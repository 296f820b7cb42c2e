/*
 * Listener that stores the loaded tags for one AudioItem in Radio178973, updates the player UI and
 * shows dialog 2. The scroll position is saved before the fields change and restored after them.
 */
package com.LanmeVel;

final class Radio178973TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Radio178973 radio;
    final AudioItem val$curItem;

    Radio178973TrackInfoLoadCallback(Radio178973 radio, AudioItem audioitem) {
        this.radio = radio;
        val$curItem = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        radio.removeDialog(3);
        radio.saveScrollPosition();
        // A null or empty title falls back to val$curItem.title.
        radio.trackInfoTitle = title != null && title.length() > 0 ? title : val$curItem.title;
        // A null artist blanks artist, album and year, so no earlier track's values remain.
        if (artist != null) {
            radio.trackInfoArtist = artist;
            radio.trackInfoAlbum = album;
            radio.trackInfoYear = year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$curItem.description;
        radio.updatePlayerUi();
        radio.showingTrackInfo = true;
        radio.restoreScrollPosition();
        radio.showDialog(2);
    }
}
