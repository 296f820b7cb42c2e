/*
 * Result callback for Radio178976's remote lookup. Results go to showTrackInfo with the bound
 * item. Errors clear trackInfoTask and trackInfoItem and then run the error runnable directly on
 * the current thread.
 */
package com.LanmeVel;

final class Radio178976TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
            final Radio178976 activity;
            final AudioItem item;

            Radio178976TrackInfoResultCallback(Radio178976 activity, AudioItem item) {
                    this.activity = activity;
                    this.item = item;
            }

            @Override
            public final void onResult(ListenerStats stats) {
                    activity.showTrackInfo(item, stats);
            }

            @Override
			public final void onError(String html, int errorId) {
				// Keeps the page that could not be handled
				if (errorId == -3 || errorId == -1) {
							activity.lastBadHtml = html;
				}
				// Cleared after lastBadHtml may be stored, for every error status.
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				new Radio178976TrackInfoErrorRunnable(activity).run();
			}
}
