package com.LanmeVel;

/**
 * Applies the tags a TrackInfoTask read for one AudioItem to Radio178983. It closes dialog 3,
 * resets and refills the trackInfo fields, refreshes the playback UI and opens dialog 2.
 */
final class Radio178983TrackInfoLoadCallback implements TrackInfoTask.Listener {
    
    Radio178983TrackInfoLoadCallback(Radio178983 radio, AudioItem t) {
        this.radio = radio;
        track = t;
    }
    
    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        radio.removeDialog(3);
        // Called before any field is written, so the values assigned below are not overwritten by
        // the reset.
        radio.resetTrackInfo();
        // A null title would throw here; an empty one falls back to the item's own title.
        radio.trackInfoTitle = title.length() > 0 ? title : track.title;
        // Without an artist, album and year are blanked as well, whatever was passed.
        if (artist != null) {
            radio.trackInfoArtist = artist;
            radio.trackInfoAlbum = album;
            radio.trackInfoYear = year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
    
    private final Radio178983 radio;
    private final AudioItem track;
}
