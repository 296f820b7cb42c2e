package com.LanmeVel;

/**
 * Displays information about the track.
 */
final class TrackInfoLoadCallback implements LoadCallback {
    final Radio178964 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio178964 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }
    @Override
    public final void onLoaded(final TrackInfo _trackInfo)
    {
        //remove the progress dialog and fill in the track info
        radio.removeDialog(3);
        // The fields are cleared first so values from a track shown earlier cannot leak into this
        // one.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (_trackInfo != null)
        {
            radio.trackInfoArtist = _trackInfo.artist;
            radio.trackInfoAlbum = _trackInfo.album;
            radio.trackInfoYear = _trackInfo.year;
        }
        else
        {//(_trackInfo == null)
            // With no track info, empty strings are used instead of null, so the display shows
            // blanks.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();

        //show the track info dialog
        radio.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is shown, so it is already true while that
        // dialog is on screen.
        radio.dismissTrackInfoProgress();
        radio.showDialog(2);
    }
}
