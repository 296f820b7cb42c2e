package com.LanmeVel;

final class Radio178951$16 implements LoadCallback {
    private final Radio178951 radio;
    private final AudioItem item;

    Radio178951$16(Radio178951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio178951.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio178951.access$5000(radio);
        // The flag is set before showDialog(2) is called.
        radio.showingTrackInfo = true;
        Radio178951.access$5400(radio);
        radio.showDialog(2);
    }
}
