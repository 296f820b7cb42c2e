/*
 * Passes the outcome of a RemoteInfoTask for one AudioItem to Radio254011. A result is shown as
 * track info; an error clears the pending request and shows a failure message.
 */
package com.LanmeVel;

final class Radio254011TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
    final Radio254011 radio;
    final AudioItem item;

    Radio254011TrackInfoResultCallback(Radio254011 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats)
    {
        radio.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        // The runnable is run directly on the thread that delivered the error; it is not posted.
        new Radio254011UnableToGetTrackInfoRunnable(radio).run();
    }
}
