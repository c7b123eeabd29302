package com.sytatix.app;

import android.widget.Toast;

final class Audio616348$19 implements Runnable {

    final Audio616348 this$0;

    Audio616348$19(Audio616348 audio616348) {
        this$0 = audio616348;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
