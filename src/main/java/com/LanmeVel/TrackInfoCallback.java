package com.LanmeVel;

/**
 * Displays information about the track.
 */
final class TrackInfoCallback implements TrackInfoTask.Listener {
    final Radio178964 radio;
    final AudioItem item;

    TrackInfoCallback(Radio178964 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }
    @Override
    public final void onTrackInfo(final String _title, final String _artist,
            final String _album, final String _year)
    {
        //remove the progress dialog and fill in the track info
        radio.removeDialog(3);
        // The fields are cleared first so values from a track shown earlier cannot leak into this
        // one.
        radio.resetTrackInfo();
        radio.trackInfoTitle = _title.length() > 0 ? _title : item.title;
        // A missing tag comes as an empty string, so the display shows blanks.
        radio.trackInfoArtist = _artist;
        radio.trackInfoAlbum = _album;
        radio.trackInfoYear = _year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        //show the track info dialog
        radio.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is shown, so it is already true while that
        // dialog is on screen.
        radio.showDialog(2);
    }
}
