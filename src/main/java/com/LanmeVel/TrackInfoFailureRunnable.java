package com.LanmeVel;

/**
 * Shows the track info dialog with only the audio item's own information.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Radio178964 radio;
    final AudioItem item;

    TrackInfoFailureRunnable(Radio178964 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }
    @Override
    public final void run()
    {//no track details, so use the item's info
        radio.removeDialog(3);
        // Same field setup as TrackInfoCallback with no track info, so both paths show the
        // dialog the same way.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
