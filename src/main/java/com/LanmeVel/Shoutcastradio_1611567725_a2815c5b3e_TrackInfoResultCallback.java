package com.LanmeVel;

final class Shoutcastradio_1611567725_a2815c5b3e_TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
    final Shoutcastradio_1611567725_a2815c5b3e activity;
    final AudioItem item;

    Shoutcastradio_1611567725_a2815c5b3e_TrackInfoResultCallback(Shoutcastradio_1611567725_a2815c5b3e activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        activity.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Every code ends the lookup
        // with the failure toast.
        if(i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
        activity.trackInfoFailed();
    }
}
