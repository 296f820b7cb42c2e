package com.LanmeVel;

import com.LanmeVel.ListenerStatsLoader.ResultCallback;

/**
 * Forwards listener stats to showTrackInfo. On error codes -3 and -1 it keeps the returned HTML in
 * lastBadHtml; 0 and other codes are ignored.
 */
final class TrackInfoResultCallback implements ResultCallback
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
        Radio178961.showTrackInfo(radio, ai, ls);
    }

    @Override
    public final void onError(String html, int error)
    {
        if (error == 0)
        {
        	return;
		}
        else if (error ==  -3 || error == -1)
		{
			radio.lastBadHtml = html;
		}
    }
}
