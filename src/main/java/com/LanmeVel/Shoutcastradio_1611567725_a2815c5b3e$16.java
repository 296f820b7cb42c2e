package com.LanmeVel;

final class Shoutcastradio_1611567725_a2815c5b3e$16 implements LoadCallback
{
    final Shoutcastradio_1611567725_a2815c5b3e activity;
    final AudioItem item;

    Shoutcastradio_1611567725_a2815c5b3e$16(Shoutcastradio_1611567725_a2815c5b3e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        // The track fields are filled before printTrackInfo and showDialog(2), so dialog 2 opens
        // with current values.
        activity.removeDialog(3);
        activity.showWaitDialog();
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings rather than earlier
        // values.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.printTrackInfo();
        activity.trackInfoShowing = true;
        activity.hideWaitDialog();
        activity.showDialog(2);
    }
}
