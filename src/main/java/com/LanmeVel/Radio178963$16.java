package com.LanmeVel;

final class Radio178963$16 implements LoadCallback {
    final /* synthetic */ Radio178963 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio178963$16(Radio178963 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Runs when tag loading completes. A null tagInfo clears artist, album and year to empty
     * strings.
     */
    @Override
    public final void onLoaded(final TrackInfo tagInfo) {
    	this.this$0.removeDialog(3);
    	this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = val$item.title;
        if (tagInfo != null) {
        	this.this$0.trackInfoArtist = tagInfo.artist;
        	this.this$0.trackInfoAlbum = tagInfo.album;
        	this.this$0.trackInfoYear = tagInfo.year;
        }
        else {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        // Fields are assigned before the views update so the views show the new values.
        this.this$0.updateTrackInfoViews();
        // The flag is set before refreshPlaybackUi so the refresh already sees the info as
        // showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
		this.this$0.showDialog(2);
    }
}
