package com.LanmeVel;

/**
 * Fills the track info fields and shows the dialog. Missing tags leave artist, album and year
 * empty rather than null. The title comes from the tags, or from the audio item when the tag is
 * empty; the description always comes from the audio item.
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
        radio.trackInfoTitle = title.length() > 0 ? title : ai.title;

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
