/*
 * Takes the fetched tags for an item, removes dialog 3, clears the pending request and opens the
 * track info dialog (id 2). An empty fetched title falls back to the item's title, and the
 * description always comes from the item. The scroll position is reset, so the dialog opens at the
 * top.
 */
package com.LanmeVel;

final class TrackInfoLoadCallback implements TrackInfoTask.Listener {
  
  final AudioItem item;
  
  TrackInfoLoadCallback(Radio178960 radio,AudioItem item) { 
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(String title, String artist, String album, String year) {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = title.length() > 0 ? title : item.title;
    // Missing tags come as empty strings rather than null. The Shoutcast field is always
    // cleared, whatever the result.
    this.radio.trackInfoArtist = artist;
    this.radio.trackInfoAlbum = album;
    this.radio.trackInfoYear = year;
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = item.description;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoScrollY = 0;
    this.radio.showDialog(2);
  }
  
  protected final Radio178960 radio;
  
}
