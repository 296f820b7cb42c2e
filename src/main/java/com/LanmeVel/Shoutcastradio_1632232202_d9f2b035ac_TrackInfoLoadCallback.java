/*
 * Takes the tags a TagTask read for an audio item, clears the activity's record of the running
 * look-up, and fills the track-info fields before showing dialog 2.
 */
package com.LanmeVel;

final class Shoutcastradio_1632232202_d9f2b035ac_TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Shoutcastradio_1632232202_d9f2b035ac activity;
    final AudioItem item;

    Shoutcastradio_1632232202_d9f2b035ac_TrackInfoLoadCallback(Shoutcastradio_1632232202_d9f2b035ac activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        activity.removeDialog(3);
        // The look-up has finished, so the task and its pending item are cleared before the dialog
        // opens.
        activity.trackInfoTask = null;
        activity.pendingInfoItem = null;
        // An empty title tag falls back to the item's title.
        activity.trackInfoTitle = title.length() > 0 ? title : item.title;

        // Tags the file lacks are empty, so values from a previous item are not shown.
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
