package com.sytatix.app;

final class Audio616348$17 implements MetadataCallback {

    final Audio616348 this$0;
    final AudioItem item;

    Audio616348$17(Audio616348 audio616348, AudioItem item) {
        this$0 = audio616348;
        this.item = item;
    }

    /**
     * Removes dialog 3, fills the track-info fields from the item and metadata, then shows dialog
     * 2.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        Audio616348.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // Without metadata the fields are blanked, so values from an earlier track are not shown.
        if(trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio616348.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio616348.access$5500(this$0);
        this$0.showDialog(2);
    }
}
