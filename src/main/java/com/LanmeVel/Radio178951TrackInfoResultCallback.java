package com.LanmeVel;

final class Radio178951TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    private final Radio178951 radio;
    private final AudioItem item;

    Radio178951TrackInfoResultCallback(Radio178951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            // Only results -3 and -1 keep the HTML, so that page is not asked again. The progress
            // dialog closes with the "unable to get track info" toast.
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        new Radio178951TrackInfoErrorRunnable(radio).run();
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // The stats are forwarded together with the item this callback was made for.
        radio.showTrackInfo(item, stats);
    }
}
