package com.LanmeVel;

/**
 * Fills the track info fields and shows the dialog. Missing tags leave artist, album and year
 * empty rather than null. Title and description always come from the audio item.
 */
final class Radio178961TrackInfoLoadCallback implements TrackInfoTask.Listener
{
	final Radio178961 radio;
    final AudioItem ai;

    Radio178961TrackInfoLoadCallback(final Radio178961 radio, final AudioItem ai)
    {
		this.radio = radio;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(final String title, final String artist, final String album, final String year)
    {
        // close the loading dialog
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        // set known values
        radio.trackInfoTitle = ai.title;

        // set dbentry values
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;

        // set remoteinfo values
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = ai.description;

        radio.showingTrackInfo = true;
        // Called after the fields are set, unlike TrackInfoRunnable, which calls it before.
        radio.trackInfoScrollY = 0;
        // show the track info dialog
        radio.showDialog(2);
    }
}
