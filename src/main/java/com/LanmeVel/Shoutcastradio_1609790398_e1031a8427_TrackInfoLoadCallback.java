package com.LanmeVel;

final class Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback implements LoadCallback {
    final Shoutcastradio_1609790398_e1031a8427 outer;
    final AudioItem item;

    Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback(
            Shoutcastradio_1609790398_e1031a8427 shoutcastradio_1609790398_e1031a8427,
            AudioItem audioitem) {
        outer = shoutcastradio_1609790398_e1031a8427;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and fills every track field before dialog 2 opens. A null info leaves
     * artist, album and year empty instead of keeping earlier values. prepareTrackInfo runs only
     * after all fields are set.
     */
    @Override
    public void onLoaded(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfo();
        outer.trackInfoShowing = true;
        outer.updateTrackInfoView();
        outer.showDialog(2);
    }
}
