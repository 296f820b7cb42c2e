package com.LanmeVel;

/**
 * Fills the track info dialog for one item once its track info loads.
 */
final class Shoutcastradio_1632232202_d9f2b035ac$16 implements LoadCallback {
    final Shoutcastradio_1632232202_d9f2b035ac activity;
    final AudioItem item;

    Shoutcastradio_1632232202_d9f2b035ac$16(Shoutcastradio_1632232202_d9f2b035ac activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        activity.removeAdView();
        activity.trackInfoTitle = item.title;

        // A null result clears the fields, so values from a previous item are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.displayTrackInfo();
        activity.showingTrackInfo = true;
        activity.displayAlbumArt();
        activity.showDialog(2);
    }
}
