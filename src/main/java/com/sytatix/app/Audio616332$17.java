package com.sytatix.app;

final class Audio616332$17 implements MetadataCallback {
    final Audio616332 owner;
    final AudioItem item;

    Audio616332$17(Audio616332 s, AudioItem paramAudioItem) 
        {
            owner = s;
            item = paramAudioItem;
        }

    @Override
    public final void onInfoLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the fields filled in below.
        owner.removeDialog(3);
        Audio616332.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track do
        // not carry over.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio616332.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio616332.access$5500(owner);
        owner.showDialog(2);
    }
}
