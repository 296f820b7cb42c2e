/*
 * Result callback for Radio178978's remote lookup. Results go to showTrackInfo with the bound
 * item. Errors keep the HTML only for statuses -3 and -1, then run the error runnable directly.
 */
package com.LanmeVel;

final class Radio178978TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
  final Radio178978 this$0;
  final AudioItem val$item;

  Radio178978TrackInfoResultCallback(Radio178978 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.val$item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
    new Radio178978TrackInfoErrorRunnable(this.this$0).run();
  }
}
