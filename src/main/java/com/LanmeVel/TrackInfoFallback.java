package com.LanmeVel;

final class TrackInfoFallback implements Runnable {
    
   final AudioItem item;
    
   TrackInfoFallback(Radio178960 radio,AudioItem item) { 
     this.radio = radio;
     this.item = item;
   }
   
   @Override
   public final void run() {
     this.radio.removeDialog(3);
     this.radio.stopProgressTimer();
     this.radio.refreshTrackInfo();
     this.radio.trackInfoTitle = item.title;
     this.radio.trackInfoArtist = "";
     this.radio.trackInfoAlbum ="";
     this.radio.trackInfoYear = "";
     this.radio.trackInfoShoutcast = "";
     this.radio.trackInfoDescription = item.description;
     this.radio.showTrackInfo();
     this.radio.trackInfoAvailable = true;
     this.radio.showDialog(2);
   }
   
   protected final Radio178960 radio;
    
}
