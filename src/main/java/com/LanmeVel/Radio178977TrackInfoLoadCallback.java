/*
 * Handles a finished track lookup for one captured item. It closes dialog 3, fills the activity's
 * track info fields from the lookup and the item, and clears the task and the pending item. Then
 * it opens dialog 2, which reads those fields.
 */
package com.LanmeVel;

final class Radio178977TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final Radio178977 this$0;
    final AudioItem val$item;

    Radio178977TrackInfoLoadCallback(Radio178977 radio178977, AudioItem audioitem) {
        this.this$0 = radio178977;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        // Dialog 3 is removed and the fields are reset before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // An empty lookup title falls back to the item's own title, so the dialog never shows a
        // blank title line.
        this.this$0.trackInfoTitle = title.length() > 0 ? title : val$item.title;
        // Album and year follow artist: they are copied only when artist is non-null.
        if (artist != null) {
            this.this$0.trackInfoArtist = artist;
            this.this$0.trackInfoAlbum = album;
            this.this$0.trackInfoYear = year;
        }else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog so the state is already current when the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
