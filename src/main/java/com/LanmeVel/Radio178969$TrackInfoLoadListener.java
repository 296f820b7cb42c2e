package com.LanmeVel;

final class TrackInfoLoadListener implements LoadCallback {
        final Radio178969 radio;
        final AudioItem item;

        TrackInfoLoadListener(final Radio178969 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo info) {
                // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
                radio.removeDialog(3);
                Radio178969.clearTrackInfo(radio);
                radio.trackInfoTitle = item.title;
                // A null info still shows the item's title and description, with empty artist,
                // album and year.
                if(info != null) {
                    radio.trackInfoArtist = info.artist;
                    radio.trackInfoAlbum = info.album;
                    radio.trackInfoYear = info.year;
                }
                else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                Radio178969.updateTrackInfoViews(radio);
                radio.showingTrackInfo = true;
                Radio178969.refreshTrackInfoDisplay(radio);
                radio.showDialog(2);
        }
    }
