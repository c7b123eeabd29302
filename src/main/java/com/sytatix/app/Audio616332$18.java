package com.sytatix.app;

/**
 * Shows dialog 2 with only the item's title and description. The other info fields are blanked so
 * nothing carries over from an earlier track.
 */
final class Audio616332$18 implements Runnable {
        final Audio616332 owner;
        final AudioItem item;

        Audio616332$18(Audio616332 s, AudioItem paramAudioItem) 
        {
            owner = s;
            item = paramAudioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Audio616332.access$5300(owner);
            Audio616332.access$5500(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio616332.access$5100(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    
}
