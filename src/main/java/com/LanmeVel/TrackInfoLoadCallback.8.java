package com.LanmeVel;

final class TrackInfoLoadCallback implements LoadCallback
{
    final Radio254011 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio254011 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        // 3: track details progress dialog
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;

        // With no track info, the fields are blanked so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // The labels are applied and the display refreshed after every field is set, and before
        // the details dialog opens.
        radio.applyTrackInfoLabels();

        radio.showingTrackInfo = true;

        radio.updateTrackInfoDisplay();

        // 2: track details dialog
        radio.showDialog(2);
    }
}
