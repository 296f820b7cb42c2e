/*
 * Fills the activity's track info fields from one audio item and opens dialog 2 after removing
 * dialog 3. Artist, album, year and the Shoutcast field are set empty.
 */
package com.LanmeVel;

final class Shoutcastradio_1611567725_a2815c5b3e_ShowTrackInfoRunnable implements Runnable
{
    final Shoutcastradio_1611567725_a2815c5b3e activity;
    final AudioItem item;

    Shoutcastradio_1611567725_a2815c5b3e_ShowTrackInfoRunnable(Shoutcastradio_1611567725_a2815c5b3e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as a load with no track info. Only the title and description come from the
        // item.
        activity.removeDialog(3);
        activity.showWaitDialog();
        activity.hideWaitDialog();
        // Every field is set before printTrackInfo, which runs before showDialog(2), so both see
        // this item's values and none from an earlier one.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.printTrackInfo();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
