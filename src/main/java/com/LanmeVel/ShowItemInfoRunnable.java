/*
 * Fills the track details fields from an AudioItem's title and description only, clears the other
 * detail fields to empty strings, and opens the details dialog.
 */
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

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Scroll is reset to 0 and showingTrackInfo is set before showDialog(2), so every field is
        // in place when the dialog is requested.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // 2: track details dialog
        radio.showDialog(2);
    }
}
