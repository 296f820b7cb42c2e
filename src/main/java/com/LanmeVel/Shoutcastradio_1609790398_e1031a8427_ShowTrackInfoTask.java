/*
 * Runnable that shows an item's own details as the track info: it closes dialog 3, fills the outer
 * activity's track fields from the AudioItem and opens dialog 2.
 */
package com.LanmeVel;

final class Shoutcastradio_1609790398_e1031a8427_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1609790398_e1031a8427 outer;
    final AudioItem item;

    Shoutcastradio_1609790398_e1031a8427_ShowTrackInfoTask(
            Shoutcastradio_1609790398_e1031a8427 shoutcastradio_1609790398_e1031a8427,
            AudioItem audioItem) {
        outer = shoutcastradio_1609790398_e1031a8427;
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
