package com.LanmeVel;

final class TrackInfoDownloadListener implements ShoutcastInfoFetcher.ResultCallback {
 
  final AudioItem item;
    
  TrackInfoDownloadListener(Radio178960 radio,AudioItem item) { 
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
    radio.handleShoutcastInfo(item,shoutcastInfo);
  }
  
  @Override
  public final void onStatus(String html, int status) {
    // Only status -3 or -1 keeps the HTML in radio.lastBadHtml. All other statuses are ignored.
    if (status == -3 || status == -1) {
      radio.lastBadHtml = html;
    }
  }
  
  protected final Radio178960 radio;
    
}
