/*
 * Runnable that shows dialog 2 for Radio178973 from the item's title and description alone. It
 * blanks artist, album, year and shoutcast and updates the player UI first.
 */
package com.LanmeVel;

final class Radio178973ShowTrackInfoRunnable implements Runnable {
    final Radio178973 radio;
    final AudioItem val$curItem;

    Radio178973ShowTrackInfoRunnable(Radio178973 radio, AudioItem audioitem) {
        this.radio = radio;
        val$curItem = audioitem;
    }

    @Override
    public final void run() {
        // Same as the no-info path of Radio178973TrackInfoLoadCallback, except the scroll position
        // is restored immediately, before updatePlayerUi().
        radio.removeDialog(3);
        radio.saveScrollPosition();
        radio.restoreScrollPosition();
        radio.trackInfoTitle = val$curItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$curItem.description;
        // Called while showingTrackInfo still holds its previous value; the flag is set just after
        // this call.
        radio.updatePlayerUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
