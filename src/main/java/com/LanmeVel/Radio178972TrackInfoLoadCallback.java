/*
 * Listener that stores the tags loaded for one AudioItem in Radio178972. It clears
 * pendingTrackTask and pendingTrackItem, resets trackInfoScrollY, and then shows dialog 2 in place
 * of dialog 3.
 */
package com.LanmeVel;

final class Radio178972TrackInfoLoadCallback implements TrackInfoTask.Listener
{
    final Radio178972 this$0;
    final AudioItem val$item;

    Radio178972TrackInfoLoadCallback(Radio178972 radio178972, AudioItem audioitem)
    {
        this$0 = radio178972;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year)
    {
        this$0.removeDialog(3);
        this$0.pendingTrackTask = null;
        // The title must be non-null; an empty one falls back to val$item.title.
        this$0.trackInfoTitle = title.length() > 0 ? title : val$item.title;
        // A null artist still shows the dialog, with empty artist, album and year rather than
        // null.
        if (artist != null)
        {
            this$0.trackInfoArtist = artist;
            this$0.trackInfoAlbum = album;
            this$0.trackInfoYear = year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // pendingTrackItem is cleared only after the fields are set, while pendingTrackTask is
        // cleared at the start.
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
