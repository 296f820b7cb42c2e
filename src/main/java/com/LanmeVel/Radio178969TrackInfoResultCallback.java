/*
 * Handles a remote lookup for one captured item. Results go to radio.showTrackInfo with that item,
 * and errors end with the failure toast.
 */
package com.LanmeVel;

final class Radio178969TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
        final Radio178969 radio;
        final AudioItem item;

        Radio178969TrackInfoResultCallback(final Radio178969 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(final ListenerStats result) {
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(final String html, final int code) {
            // Only codes -3 and -1 keep the html. Other error codes are ignored.
            if(code == -3 || code == -1) {
                radio.lastBadHtml = html;
            }
            // clearTrackInfo runs for every error code, then the error runnable is called directly
            // on the current thread.
            radio.clearTrackInfo();
            new Radio178969TrackInfoErrorRunnable(radio).run();
        }
    }
