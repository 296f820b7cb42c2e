package com.LanmeVel;

/**
 * Shows the track info dialog using only the audio item's title and description, with every remote
 * field left empty.
 */
final class TrackInfoRunnable implements Runnable
{
	final Radio178961 radio;
    final AudioItem ai;

    TrackInfoRunnable(final Radio178961 radio, final AudioItem ai)
    {
		this.radio = radio;
        this.ai = ai;
    }

    @Override
	public final void run()
    {
		// close the loading dialog
		radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        // Called here before the fields are filled.
        radio.trackInfoScrollY = 0;

        // set known values
        radio.trackInfoTitle = ai.title;

        // set remoteinfo values to empty
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = ai.description;
        
        radio.showingTrackInfo = true;
        // show the track info dialog
        radio.showDialog(2);
    }
}
