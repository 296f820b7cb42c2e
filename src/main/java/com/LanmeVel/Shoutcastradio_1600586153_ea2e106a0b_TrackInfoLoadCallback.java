package com.LanmeVel;

final class Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Shoutcastradio_1600586153_ea2e106a0b outer;
    final AudioItem item;

    Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback(
            Shoutcastradio_1600586153_ea2e106a0b shoutcastradio_1600586153_ea2e106a0b,
            AudioItem audioitem) {
        outer = shoutcastradio_1600586153_ea2e106a0b;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and fills every track field before dialog 2 opens. Tags the file lacks
     * are empty instead of keeping earlier values, except the title, which falls back to the
     * item's title. The scroll position is reset only after all fields are set.
     */
    @Override
    public void onTrackInfo(String title, String artist, String album, String year) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = title.length() > 0 ? title : item.title;
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
