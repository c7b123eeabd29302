package com.sytatix.app;

final class Audio616348$18 implements Runnable {

    final Audio616348 this$0;
    final AudioItem item;

    Audio616348$18(Audio616348 audio616348, AudioItem item) {
        this$0 = audio616348;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every other track-info field is
     * blanked.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio616348.access$5300(this$0);
        Audio616348.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio616348.access$5100(this$0);
        // Set before showDialog so the flag is already true when dialog 2 appears.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
