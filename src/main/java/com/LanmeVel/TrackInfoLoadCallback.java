package com.LanmeVel;

final class TrackInfoLoadCallback implements LoadCallback {
  
  final AudioItem item;
  
  TrackInfoLoadCallback(Radio178960 radio,AudioItem item) { 
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.stopProgressTimer();
    this.radio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null. The
    // Shoutcast field is always cleared, whatever the result.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = ""; 
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = item.description;
    this.radio.showTrackInfo();
    this.radio.trackInfoAvailable = true;
    this.radio.refreshTrackInfo();
    this.radio.showDialog(2);
  }
  
  protected final Radio178960 radio;
  
}
