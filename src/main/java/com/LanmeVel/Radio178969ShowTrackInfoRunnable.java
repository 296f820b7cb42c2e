/*
 * Shows track info for a single item when no tag data is loaded. Dialog 3 is removed and
 * clearTrackInfo runs, then the fields are filled and dialog 2 opens.
 */
package com.LanmeVel;

final class Radio178969ShowTrackInfoRunnable implements Runnable {
        final Radio178969 radio;
        final AudioItem item;

        Radio178969ShowTrackInfoRunnable(final Radio178969 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
                radio.removeDialog(3);
                // clearTrackInfo runs before the assignments, so nothing it resets can overwrite
                // the fields set below.
                radio.clearTrackInfo();
                radio.trackInfoTitle = item.title;
                // Only title and description come from the item. Everything else is blanked.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.showingTrackInfo = true;
                radio.showDialog(2);
        }
    }
