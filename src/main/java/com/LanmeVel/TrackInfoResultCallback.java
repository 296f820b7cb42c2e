package com.LanmeVel;

/**
 * Forwards listener stats to showTrackInfo. On error codes -3 and -1 it keeps the returned HTML in
 * lastBadHtml; any error closes the progress dialog with the "unable to get track info" toast.
 */
final class TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
	final Radio178961 radio;
    final AudioItem ai;

    TrackInfoResultCallback(final Radio178961 radio, final AudioItem ai)
    {
		this.radio = radio;
        this.ai = ai;
    }

    @Override
    public final void onResult(final ListenerStats ls)
    {
        radio.showTrackInfo(ai, ls);
    }

    @Override
    public final void onError(String html, int error)
    {
        if (error ==  -3 || error == -1)
		{
			radio.lastBadHtml = html;
		}
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        new Radio178961TrackInfoErrorRunnable(radio).run();
    }
}
