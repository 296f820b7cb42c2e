package com.LanmeVel;

final class HtmlStationInfoCallback implements RemoteInfoTask.ResultCallback {
        final Radio178969 radio;
        final AudioItem item;

        HtmlStationInfoCallback(final Radio178969 radio, final AudioItem item) {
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
            radio.clearTrackInfo();
            new ToastRunnable(radio).run();
        }
    }
