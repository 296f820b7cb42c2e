/*
 * Shows an item's info with no tags read: after removing dialog 3 it resets the owner's track
 * info, takes only the item's title and description, blanks artist, album, year and stream text,
 * then shows dialog 2.
 */
package com.LanmeVel;

final class Radio178950ShowTrackInfoRunnable
    implements Runnable
{
    private final Radio178950 owner;
    private final AudioItem item;

    Radio178950ShowTrackInfoRunnable(final Radio178950 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfo();
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
