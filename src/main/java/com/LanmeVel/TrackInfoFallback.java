/*
 * Opens the track info dialog (id 2) for an item using only the item's own title and description.
 * It first removes dialog 3 and clears the pending request, then blanks the artist, album, year
 * and Shoutcast fields and scrolls back to the top.
 */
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
     this.radio.infoTask = null;
     this.radio.pendingItem = null;
     this.radio.trackInfoScrollY = 0;
     this.radio.trackInfoTitle = item.title;
     this.radio.trackInfoArtist = "";
     this.radio.trackInfoAlbum ="";
     this.radio.trackInfoYear = "";
     this.radio.trackInfoShoutcast = "";
     this.radio.trackInfoDescription = item.description;
     this.radio.showingTrackInfo = true;
     this.radio.showDialog(2);
   }
   
   protected final Radio178960 radio;
    
}
