package com.LanmeVel;

/**
 * Relays a RemoteInfoTask outcome for one AudioItem to Radio178983: stats go to showTrackInfo, and
 * an error goes to the failure runnable.
 */
final class Radio178983TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    
    Radio178983TrackInfoResultCallback(Radio178983 radio, AudioItem t) {
        this.radio = radio;
        track = t;
    }
    
    @Override
    public final void onResult(ListenerStats r) {
        radio.showTrackInfo(track, r);
    }
    
    @Override
    public final void onError(String msg, int status) {
        // Only codes -1 and -3 store msg in lastBadHtml; the failure runnable then runs directly
        // on this thread.
        if (status == -3 || status == -1) radio.lastBadHtml = msg;
        new Radio178983TrackInfoErrorRunnable(radio).run();
    }
    
    private final Radio178983 radio;
    private final AudioItem track;
}
