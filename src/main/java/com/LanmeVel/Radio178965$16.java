package com.LanmeVel;

/**
 * LoadCallback methods: shows the loaded track info
 */
final class Radio178965$16 implements LoadCallback {
    final Radio178965 outer;
    final AudioItem item;

    Radio178965$16(Radio178965 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new info.
        outer.removeDialog(3);
        outer.resetBuffering();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, because this info does not come from the stream.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after the description is set, so it works on this item's text.
        outer.truncDescription();
        outer.showingTrackInfo = true;
        outer.updateInfoButton();
        outer.showDialog(2);
    }
}
