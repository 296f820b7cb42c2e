package com.LanmeVel;

final class Radio178950$16
    implements LoadCallback
{
    private final Radio178950 owner;
    private final AudioItem item;

    Radio178950$16(final Radio178950 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. resetTrackInfo() runs before the fields are assigned so
     * that it does not clear them.
     */
    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoView();

        owner.showDialog(2);
    }
}
