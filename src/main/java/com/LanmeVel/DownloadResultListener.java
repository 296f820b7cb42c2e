package com.LanmeVel;

/*
 * Forwards the load result for an audio item to the activity.
 */
final class DownloadResultListener implements RemoteInfoTask.ResultCallback {
	
	final Radio178971 activity;
	final AudioItem audioItem;
	
	DownloadResultListener(Radio178971 Radio178971, AudioItem audioItem) {
		this.activity = Radio178971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(ListenerStats loadResult) {
		activity.showTrackInfo(audioItem, loadResult);
	}
	
	@Override
    public final void onError(String message, int errorCode) {
        // the message is only kept for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // With other codes lastBadHtml keeps its earlier value.
            activity.lastBadHtml = message;
        }
        activity.cancelProgressTask();
        new UnableToGetInfoRunnable(activity).run();
	}
}
