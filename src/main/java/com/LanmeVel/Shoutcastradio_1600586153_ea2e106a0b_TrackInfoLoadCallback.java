package com.LanmeVel;

final class Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback implements LoadCallback {
    final Shoutcastradio_1600586153_ea2e106a0b outer;
    final AudioItem item;

    Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback(
            Shoutcastradio_1600586153_ea2e106a0b shoutcastradio_1600586153_ea2e106a0b,
            AudioItem audioitem) {
        outer = shoutcastradio_1600586153_ea2e106a0b;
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
