package com.LanmeVel;

final class Radio178951$15 implements RemoteInfoTask.ResultCallback {
    private final Radio178951 radio;
    private final AudioItem item;

    Radio178951$15(Radio178951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int result) {
        switch (result) {
            // Only results -3 and -1 keep the HTML; all other results are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStatsReceived(ListenerStats stats) {
        // The stats are forwarded together with the item this callback was made for.
        Radio178951.access$3100(radio, item, stats);
    }
}
