/*
 * Result callback for Radio178972's remote lookup. A result is passed with the bound item to
 * showTrackInfo. An error only stores the HTML, and only for statuses -3 and -1.
 */
package com.LanmeVel;

final class Radio178972TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
    final Radio178972 this$0;
    final AudioItem val$item;

    Radio178972TrackInfoResultCallback(Radio178972 radio178972, AudioItem audioitem)
    {
        this$0 = radio178972;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        this$0.showTrackInfo(val$item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
