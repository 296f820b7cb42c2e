package com.LanmeVel;

final class TrackInfoDownloadListener implements RemoteInfoTask.ResultCallback {
 
  final AudioItem item;
    
  TrackInfoDownloadListener(Radio178960 radio,AudioItem item) { 
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ListenerStats shoutcastInfo) {
    radio.showTrackInfo(item,shoutcastInfo);
  }
  
  @Override
  public final void onError(String html, int status) {
    // Only status -3 or -1 keeps the HTML in radio.lastBadHtml, so that page is not asked again.
    // The progress dialog closes with the "unable to get track info" toast.
    if (status == -3 || status == -1) {
      radio.lastBadHtml = html;
    }
    radio.infoTask = null;
    radio.pendingItem = null;
    new TrackInfoErrorRunnable(radio).run();
  }
  
  protected final Radio178960 radio;
    
}
