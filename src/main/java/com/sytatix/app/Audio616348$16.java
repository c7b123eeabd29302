package com.sytatix.app;

final class Audio616348$16 implements NetworkInfoTask.TrackLoadListener {

    final Audio616348 this$0;
    final AudioItem item;

    Audio616348$16(Audio616348 audio616348, AudioItem item) {
        this$0 = audio616348;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audio616348.access$3300(this$0, item, trackData);
    }

    /**
     * s is kept as lastBadHtml only for codes -3 and -1; other codes are dropped.
     */
    @Override
    public final void onLoadError(String s, int i) {
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
