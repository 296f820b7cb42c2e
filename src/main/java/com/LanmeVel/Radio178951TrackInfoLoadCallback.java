/*
 * Receives a track's tags from a TrackInfoTask, closes dialog 3 and shows the tags in the radio's
 * dialog 2, taking the description from the item and clearing the stream text.
 */
package com.LanmeVel;

final class Radio178951TrackInfoLoadCallback implements TrackInfoTask.Listener {
    private final Radio178951 radio;
    private final AudioItem item;

    Radio178951TrackInfoLoadCallback(Radio178951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        radio.removeDialog(3);
        // Clearing the task and item marks the lookup as finished.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        // An empty tag title falls back to the item's own title.
        radio.trackInfoTitle = title.length() > 0 ? title : item.title;
        // Missing tags come as "", which leaves artist, album and year empty.
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
