/*
 * Runnable that shows an item's own details as the track info: it closes dialog 3, fills the outer
 * activity's track fields from the AudioItem and opens dialog 2.
 */
package com.LanmeVel;

final class Shoutcastradio_1600586153_ea2e106a0b_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1600586153_ea2e106a0b outer;
    final AudioItem item;

    Shoutcastradio_1600586153_ea2e106a0b_ShowTrackInfoTask(
            Shoutcastradio_1600586153_ea2e106a0b shoutcastradio_1600586153_ea2e106a0b, AudioItem audioItem) {
        outer = shoutcastradio_1600586153_ea2e106a0b;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast fields are blanked so values from an earlier track do
        // not carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position and showing flag are set before dialog 2 opens, so it reads complete
        // fields.
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
