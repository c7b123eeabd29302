package com.sytatix.app;

final class Audio616332$16 implements NetworkInfoTask.TrackLoadListener {
    final Audio616332 owner;
    final AudioItem item;

    Audio616332$16(Audio616332 s, AudioItem paramAudioItem) 
        {
            owner = s;
            item = paramAudioItem;
        }

    @Override
    public final void onPlaylistReady(TrackMetadata2 trackMetadata)
    {
        Audio616332.access$3300(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String lastBadHtml, int i)
    {
        // Only codes -3 and -1 keep the returned HTML on the owner. Any other code is ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = lastBadHtml;
    }
}
