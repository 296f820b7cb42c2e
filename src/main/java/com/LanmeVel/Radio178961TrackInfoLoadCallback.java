package com.LanmeVel;

/**
 * Fills the track info fields and shows the dialog. A null TrackInfo leaves artist, album and year
 * empty rather than null. Title and description always come from the audio item.
 */
final class Radio178961TrackInfoLoadCallback implements LoadCallback
{
	final Radio178961 radio;
    final AudioItem ai;

    Radio178961TrackInfoLoadCallback(final Radio178961 radio, final AudioItem ai)
    {
		this.radio = radio;
        this.ai = ai;
    }

    @Override
    public final void onLoaded(final TrackInfo ti)
    {
        // close the loading dialog
        radio.removeDialog(3);
		Radio178961.clearTrackInfo(radio);

        // set known values
        radio.trackInfoTitle = ai.title;

        // set dbentry values
        if (ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // set remoteinfo values
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = ai.description;

        // refresh the ui
		Radio178961.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        // Called after the fields are set, unlike TrackInfoRunnable, which calls it before.
        radio.prepareTrackInfoDialog();
        // show the track info dialog
        radio.showDialog(2);
    }
}
