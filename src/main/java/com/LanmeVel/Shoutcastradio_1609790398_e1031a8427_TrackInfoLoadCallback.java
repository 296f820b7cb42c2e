package com.LanmeVel;

final class Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Shoutcastradio_1609790398_e1031a8427 outer;
    final AudioItem item;

    Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback(
            Shoutcastradio_1609790398_e1031a8427 shoutcastradio_1609790398_e1031a8427,
            AudioItem audioitem) {
        outer = shoutcastradio_1609790398_e1031a8427;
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
        outer.trackInfoTask = null;
        outer.pendingInfoItem = null;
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
