/*
 * Receives the tags a TrackInfoTask.TagTask read for an audio item and copies them into the
 * activity's track-info fields, then replaces dialog 3 with dialog 2. The item supplies the
 * fallback title and the description, and the Shoutcast field is always cleared.
 */
package com.LanmeVel;

final class Shoutcastradio_1611567725_a2815c5b3e_TrackInfoLoadCallback implements TrackInfoTask.Listener
{
    final Shoutcastradio_1611567725_a2815c5b3e activity;
    final AudioItem item;

    Shoutcastradio_1611567725_a2815c5b3e_TrackInfoLoadCallback(Shoutcastradio_1611567725_a2815c5b3e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String tagTitle, String artist, String album, String year)
    {
        activity.removeDialog(3);
        activity.showWaitDialog();
        // An empty title tag, for example from a file with no title, falls back to the item's own
        // title.
        activity.trackInfoTitle = tagTitle.length() > 0 ? tagTitle : item.title;
        // A missing tag comes as an empty string rather than an earlier value.
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs only after every field is set, so it prints this item's values.
        activity.printTrackInfo();
        activity.trackInfoShowing = true;
        activity.hideWaitDialog();
        activity.showDialog(2);
    }
}
