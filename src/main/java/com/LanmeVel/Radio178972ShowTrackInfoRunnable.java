/*
 * Runnable that ends Radio178972's pending lookup by clearing pendingTrackTask and
 * pendingTrackItem. It then shows dialog 2 with the item's title and description and blank tag
 * fields.
 */
package com.LanmeVel;

final class Radio178972ShowTrackInfoRunnable
implements Runnable
{
    final Radio178972 this$0;
    final AudioItem val$item;

    Radio178972ShowTrackInfoRunnable(Radio178972 radio178972, AudioItem audioitem)
    {
        this$0 = radio178972;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTrackTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Zeroed for each newly shown track, before dialog 2 opens.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
