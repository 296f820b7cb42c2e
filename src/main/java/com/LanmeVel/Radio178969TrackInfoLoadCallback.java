/*
 * Takes tag data loaded for the captured item, writes it into the radio's track info fields and
 * shows dialog 2. It is the loaded counterpart of Radio178969ShowTrackInfoRunnable.
 */
package com.LanmeVel;

final class Radio178969TrackInfoLoadCallback implements TrackInfoTask.Listener {
        final Radio178969 radio;
        final AudioItem item;

        Radio178969TrackInfoLoadCallback(final Radio178969 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final String title, final String artist,
                final String album, final String year) {
                // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
                radio.removeDialog(3);
                radio.clearTrackInfo();
                // An empty title such as "" falls back to item.title. title must be non-null,
                // since length() is called on it. Artist, album and year are copied unchanged.
                radio.trackInfoTitle = title.length() > 0 ? title : item.title;
                radio.trackInfoArtist = artist;
                radio.trackInfoAlbum = album;
                radio.trackInfoYear = year;
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.showingTrackInfo = true;
                radio.showDialog(2);
        }
    }
