/*
 * Shows dialog 2 for an item with only its own title and description, clearing the artist, album,
 * year and Shoutcast fields so nothing from an earlier item remains.
 */
package com.LanmeVel;

final class Shoutcastradio_1632232202_d9f2b035ac_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1632232202_d9f2b035ac activity;
    final AudioItem item;

    Shoutcastradio_1632232202_d9f2b035ac_ShowTrackInfoRunnable(Shoutcastradio_1632232202_d9f2b035ac activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each opening starts at the top of the text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
