/*
 * Shows track info for one item with no tag data. Only the item's title and description are kept,
 * the other fields are blanked, and dialog 2 opens after dialog 3 is removed.
 */
package com.LanmeVel;

final class Radio178963ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Radio178963 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio178963ShowTrackInfoRunnable(Radio178963 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
    	this.this$0.removeDialog(3);
    	this.this$0.clearTrackInfo();
    	// refreshPlaybackUi runs before showingTrackInfo is set to true, so it sees the flag's
    	// earlier value.
    	this.this$0.refreshPlaybackUi();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
    }
}
