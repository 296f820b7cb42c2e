/*
 * Shows Radio178983's info dialog for one AudioItem when no tags are read. After closing dialog 3
 * it calls resetTrackInfo and updatePlaybackUi, then fills the title and description from the
 * item, blanks the rest and opens dialog 2.
 */
package com.LanmeVel;

final class Radio178983ShowTrackInfoRunnable implements Runnable {
    
    Radio178983ShowTrackInfoRunnable(Radio178983 radio, AudioItem t) {
        this.radio = radio;
        track = t;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Runs before the fields are written, so the values set below are the ones that stay.
        radio.resetTrackInfo();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio178983 radio;
    private final AudioItem track;
}
