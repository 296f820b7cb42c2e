package com.LanmeVel;

final class Radio254011TrackInfoLoadCallback implements TrackInfoTask.Listener
{
    final Radio254011 radio;
    final AudioItem item;

    Radio254011TrackInfoLoadCallback(Radio254011 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year)
    {
        // 3: track details progress dialog
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;

        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // The scroll position is reset after every field is set, and before the details dialog
        // opens.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        // 2: track details dialog
        radio.showDialog(2);
    }
}
