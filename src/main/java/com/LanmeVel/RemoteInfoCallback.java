package com.LanmeVel;

/**
 * Receives the result of the remote info task started for an audio item.
 */
final class RemoteInfoCallback implements RemoteInfoTask.ResultCallback {
    final Radio178964 radio;
    final AudioItem item;

    RemoteInfoCallback(Radio178964 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }
    @Override
    public final void onResult(final ListenerStats _listenerStats)
    {//show the retrieved information for the item
        radio.showTrackInfo(item, _listenerStats);
    }

    @Override
    public final void onError(final String _html, final int _errorCode)
    {
        // Only codes -3 and -1 keep the returned HTML. Any other code leaves the previous
        // lastBadHtml in place. Either way the progress dialog closes with the failure toast.
        if (_errorCode == -3 ||
                _errorCode == -1)
        {//keep the retrieved data
            radio.lastBadHtml = _html;
        }//other error codes are ignored
        radio.resetTrackInfo();
        new TrackInfoMissingRunnable(radio).run();
    }
}
