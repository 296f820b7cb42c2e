/*
 * Receives a track's tags from a TrackInfoTask and shows them in the owner's dialog 2: it removes
 * dialog 3, resets the owner's track info, writes the tags, description and a cleared stream text,
 * then shows the dialog.
 */
package com.LanmeVel;

final class Radio178950TrackInfoLoadCallback
    implements TrackInfoTask.Listener
{
    private final Radio178950 owner;
    private final AudioItem item;

    Radio178950TrackInfoLoadCallback(final Radio178950 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final String title, final String artist,
                                  final String album, final String year) {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        // An empty tag title falls back to the item's own title.
        owner.trackInfoTitle = title.length() > 0 ? title : item.title;

        // Missing tags come as "", which leaves artist, album and year empty.
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;

        owner.showDialog(2);
    }
}
