package com.LanmeVel;

final class ShowItemInfoRunnable implements Runnable
{
    final Radio254011 radio;
    final AudioItem item;

    ShowItemInfoRunnable(Radio254011 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // 3: track details progress dialog
        radio.removeDialog(3);

        radio.clearTrackInfo();
        // Unlike TrackInfoLoadCallback, this refreshes the display right after clearing, before
        // the new title and description are assigned.
        radio.updateTrackInfoDisplay();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.applyTrackInfoLabels();

        radio.showingTrackInfo = true;
        // 2: track details dialog
        radio.showDialog(2);
    }
}
